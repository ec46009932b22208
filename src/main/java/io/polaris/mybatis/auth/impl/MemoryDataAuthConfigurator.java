/*
 * Keeps data-authorization settings in memory: a concurrent map from table name to TableConfig,
 * and a volatile interceptor flag whose writes are visible to other threads. isScopeEnabled looks
 * up the table, then the scope, and answers false if either is absent. The package-private
 * constructor means outside code reaches it through
 * DefaultDataAuthConfigurator.memoryConfigurator().
 */
package io.polaris.mybatis.auth.impl;

import io.polaris.mybatis.auth.DataAuthConfigurator;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class MemoryDataAuthConfigurator implements DataAuthConfigurator {
	private volatile boolean mybatisInterceptorEnabled = true;
	private final Map<String, TableConfig> tableConfigs = new ConcurrentHashMap<>();

	MemoryDataAuthConfigurator() {
	}

	@Override
	public boolean isScopeEnabled(String tableName, String scopeName) {
		// A null tableName throws NullPointerException here, because ConcurrentHashMap rejects
		// null keys.
		TableConfig tableConfig = tableConfigs.get(tableName);
		if (tableConfig == null) {
			return false;
		}
		ScopeConfig scopeConfig = tableConfig.getScopeConfig(scopeName);
		if (scopeConfig == null) {
			return false;
		}
		return scopeConfig.isEnabled();
	}
	@Nonnull
	@Override
	public Set<String> getGlobalScopes() {
		// No global scopes are kept, so this is always an empty immutable set.
		return Collections.emptySet();
	}
	@Override
	public boolean isMybatisInterceptorEnabled() {
		return mybatisInterceptorEnabled;
	}
	public void setMybatisInterceptorEnabled(boolean mybatisInterceptorEnabled) {
		this.mybatisInterceptorEnabled = mybatisInterceptorEnabled;
	}
	/**
	 * Replaces any earlier config under the same name; a null name or config throws
	 * NullPointerException.
	 */
	public void addTableConfig(String tableName, TableConfig tableConfig) {
		this.tableConfigs.put(tableName, tableConfig);
	}
	public void removeTableConfig(String tableName) {
		this.tableConfigs.remove(tableName);
	}
	public TableConfig getTableConfig(String tableName) {
		return this.tableConfigs.get(tableName);
	}
}
