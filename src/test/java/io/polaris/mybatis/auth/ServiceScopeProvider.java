/*
 * Scope provider named svc whose condition restricts the table, or its alias, to tenant 9; it
 * hides no column.
 */
package io.polaris.mybatis.auth;

/**
 * A provider registered through META-INF/services.
 */
public class ServiceScopeProvider implements DataScopeProvider {
	@Override
	public String name() {
		return "svc";
	}

	@Override
	public String where(String tableName, String tableAlias) {
		return (tableAlias == null ? tableName : tableAlias) + ".tenant = 9";
	}

	@Override
	public boolean select(String tableName, String columnName) {
		return true;
	}
}
