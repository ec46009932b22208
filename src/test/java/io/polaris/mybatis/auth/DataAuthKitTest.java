/*
 * Tests SELECT rewriting by DataAuthKit: provider conditions are appended to the WHERE for each
 * configured table and hidden columns are dropped, according to the context's scopes and relation.
 * Providers and table configs are set once for the class in a memory configurator, and are
 * removed, with the interceptor re-enabled, after all tests.
 */
package io.polaris.mybatis.auth;

import io.polaris.mybatis.auth.consts.DataScopeRelation;
import io.polaris.mybatis.auth.impl.DefaultDataAuthConfigurator;
import io.polaris.mybatis.auth.impl.MemoryDataAuthConfigurator;
import io.polaris.mybatis.auth.impl.ScopeConfig;
import io.polaris.mybatis.auth.impl.TableConfig;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SELECTs rewritten for the scopes of the current context.
 */
public class DataAuthKitTest {
	private static final MemoryDataAuthConfigurator CONFIGURATOR = DefaultDataAuthConfigurator.memoryConfigurator();

	/**
	 * Test provider: its condition is prefixed with the alias, or with the table name when there
	 * is no alias, and it hides one column.
	 */
	static class Provider implements DataScopeProvider {
		private final String name;
		private final String condition;
		private final String hiddenColumn;

		Provider(String name, String condition, String hiddenColumn) {
			this.name = name;
			this.condition = condition;
			this.hiddenColumn = hiddenColumn;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public String where(String tableName, String tableAlias) {
			return (tableAlias == null ? tableName : tableAlias) + "." + condition;
		}

		@Override
		public boolean select(String tableName, String columnName) {
			return !columnName.equals(hiddenColumn);
		}
	}

	private static void enable(String table, String... scopes) {
		TableConfig tableConfig = new TableConfig();
		for (String scope : scopes) {
			tableConfig.addScopeConfig(scope, new ScopeConfig());
		}
		CONFIGURATOR.addTableConfig(table, tableConfig);
	}

	@BeforeAll
	static void providers() {
		DataAuthKit kit = DataAuthKit.instance();
		kit.registerDataScopeProvider(new Provider("org", "org_id = 1", "salary"));
		kit.registerDataScopeProvider(new Provider("dept", "dept_id IN (1, 2)", "phone"));
		kit.registerDataScopeProvider(new CompositeDataScopeProvider() {
			@Override
			public String name() {
				return "both";
			}

			@Override
			public Set<String> compositeNames() {
				// none has no provider registered; the expected SQL shows only org and dept for
				// both, joined with AND.
				return new LinkedHashSet<>(Arrays.asList("org", "none", "dept"));
			}

			@Override
			public DataScopeRelation compositeRelation() {
				return DataScopeRelation.AND;
			}
		});
		// person allows four scopes and dept only org; other tables, like other in the join test,
		// get no condition.
		enable("person", "org", "dept", "both", "svc");
		enable("dept", "org");
	}

	@AfterEach
	void clear() {
		DataAuthCtx.clearAll();
	}

	@AfterAll
	static void disable() {
		CONFIGURATOR.removeTableConfig("person");
		CONFIGURATOR.removeTableConfig("dept");
		CONFIGURATOR.setMybatisInterceptorEnabled(true);
	}

	private static String resolve(String sql) throws Exception {
		return DataAuthKit.instance().resolveSelect(sql);
	}

	@Test
	void rewritesForTheScopesOfTheContext() throws Exception {
		String sql = "SELECT p.name, p.salary, p.phone FROM person p WHERE p.age > 1 OR p.age IS NULL";
		// No scope in the context, so the SQL comes back unchanged.
		assertEquals(sql, resolve(sql));

		DataAuthCtx.addIncludedScope(new String[]{"org", "dept"});
		// Relation OR: the original WHERE is parenthesised and ANDed with the scope conditions
		// ORed; p.salary, hidden by org, and p.phone, hidden by dept, stay because the other scope
		// allows each.
		assertEquals("SELECT p.name, p.salary, p.phone FROM person p WHERE (p.age > 1 OR p.age IS NULL) AND ((p.org_id = 1) OR (p.dept_id IN (1, 2)))",
			resolve(sql));

		DataAuthCtx.setRelation(DataScopeRelation.AND);
		// With AND a column must pass every scope, so p.salary is dropped; d gets only org's
		// condition, and other gets none.
		assertEquals("SELECT p.name, d.name FROM person p JOIN dept d ON p.dept_id = d.id JOIN other o ON o.id = p.id"
				+ " WHERE ((p.org_id = 1) AND (p.dept_id IN (1, 2))) AND ((d.org_id = 1))",
			resolve("SELECT p.name, p.salary, d.name FROM person p JOIN dept d ON p.dept_id = d.id JOIN other o ON o.id = p.id"));

		DataAuthCtx.clearAll();
		DataAuthCtx.addIncludedScope("org");
		// Without aliases the table name qualifies the condition, inside the CTE and in each UNION
		// branch; a DELETE is left as it is.
		assertEquals("WITH w AS (SELECT id FROM person WHERE ((person.org_id = 1))) SELECT id FROM w"
				+ " UNION SELECT id FROM dept WHERE ((dept.org_id = 1))",
			resolve("WITH w AS (SELECT id FROM person) SELECT id FROM w UNION SELECT id FROM dept"));
		assertEquals("DELETE FROM person", resolve("DELETE FROM person"));
	}

	@Test
	void compositeAndServiceLoadedProviders() throws Exception {
		// svc is found through the service registration, not through registerDataScopeProvider.
		assertTrue(DataAuthKit.instance().getDataScopeProvider("svc") instanceof ServiceScopeProvider);
		DataAuthCtx.addIncludedScope(Arrays.asList("both", "svc"));
		assertEquals("SELECT * FROM person WHERE (((person.org_id = 1) AND (person.dept_id IN (1, 2))) OR (person.tenant = 9))",
			resolve("SELECT * FROM person"));
		// This overload uses the given condition and column filter instead of the context's
		// scopes; here salary goes.
		assertEquals("SELECT p.name, p.phone FROM person p WHERE p.tenant = 9",
			DataAuthKit.instance().resolveSelect("SELECT p.name, p.salary, p.phone FROM person p", tables -> "p.tenant = 9",
				(table, column) -> !column.equals("salary")));
	}

	@Test
	void namesAndInterceptorSwitch() {
		DataAuthKit kit = DataAuthKit.instance();
		// a and Scope_1 pass; names with a hyphen, and the empty name, fail.
		assertTrue(kit.isStandardName("a"));
		assertTrue(kit.isStandardName("Scope_1"));
		assertFalse(kit.isStandardName("scope-1"));
		assertFalse(kit.isStandardName("-a"));
		assertFalse(kit.isStandardName(""));
		assertTrue(kit.isMybatisInterceptorEnabled());
		CONFIGURATOR.setMybatisInterceptorEnabled(false);
		assertFalse(kit.isMybatisInterceptorEnabled());
	}
}
