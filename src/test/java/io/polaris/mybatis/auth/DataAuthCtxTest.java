/*
 * Tests for the data-scope context: which scopes and relation a thread adds, how they combine with
 * global and environment values, how the execute variants restore the outer context afterwards,
 * and how continued carries a captured context to another thread. Each test clears the context and
 * the environment provider afterwards so nothing leaks into the next.
 */
package io.polaris.mybatis.auth;

import io.polaris.mybatis.auth.consts.DataScopeRelation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The scopes and relation of the current context.
 */
public class DataAuthCtxTest {

	@AfterEach
	void clear() {
		DataAuthCtx.clearAll();
		// The provider is set back to null so later tests compute without an environment.
		DataAuthKit.instance().setDataAuthEnvProvider(null);
	}

	private static Set<String> set(String... scopes) {
		return new HashSet<>(Arrays.asList(scopes));
	}

	@Test
	void threadScopes() {
		DataAuthCtx.addIncludedScope("a");
		DataAuthCtx.addIncludedScope(new String[]{"b", "c"});
		DataAuthCtx.addExcludedScope(Collections.singleton("c"));
		DataAuthCtx.setRelation(DataScopeRelation.AND);
		// a and b, in that order: c was included and then excluded, and the exclusion wins in the
		// computed result.
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(DataAuthCtx.getComputedScopes().toArray()));
		assertEquals(DataScopeRelation.AND, DataAuthCtx.getComputedRelation());
		DataAuthCtx.removeIncludedScope("b");
		DataAuthCtx.removeExcludedScope("c");
		// Dropping the exclusion lets c, still included, come back; b was removed from the
		// included set.
		assertEquals(set("a", "c"), DataAuthCtx.getComputedScopes());
		DataAuthCtx.removeIncludedScope(Arrays.asList("a", "c"));
		assertEquals(set(), DataAuthCtx.getIncludedScopes());
		DataAuthCtx.clearAll();
		// After clearAll the relation reads OR, the default.
		assertEquals(DataScopeRelation.OR, DataAuthCtx.getRelation());
	}

	@Test
	void computedFromGlobalEnvironmentAndThread() {
		DataAuthConfigurator original = DataAuthKit.instance().getConfigurator();
		DataAuthKit.instance().setConfigurator(new DataAuthConfigurator() {
			public boolean isScopeEnabled(String tableName, String scope) {
				return false;
			}

			public DataScopeRelation getGlobalRelation() {
				return DataScopeRelation.AND;
			}

			public Set<String> getGlobalScopes() {
				return set("a", "b");
			}

			public boolean isMybatisInterceptorEnabled() {
				return true;
			}
		});
		try {
			assertEquals(DataScopeRelation.AND, DataAuthCtx.getComputedRelation());
			DataAuthKit.instance().setDataAuthEnvProvider(() -> DataAuthEnv.of(DataScopeRelation.OR, set("c"), set("a")));
			// Global a and b, plus environment c, minus environment a, gives b and c; the
			// environment's OR replaces the global AND.
			assertEquals(set("b", "c"), DataAuthCtx.getComputedScopes());
			assertEquals(DataScopeRelation.OR, DataAuthCtx.getComputedRelation());
			DataAuthCtx.addIncludedScope("a");
			DataAuthCtx.addExcludedScope("c");
			DataAuthCtx.setRelation(DataScopeRelation.UNSET);
			// Thread layer on top: included a returns and excluded c goes; an UNSET thread
			// relation leaves the environment's OR in force.
			assertEquals(set("a", "b"), DataAuthCtx.getComputedScopes());
			assertEquals(DataScopeRelation.OR, DataAuthCtx.getComputedRelation());
		} finally {
			DataAuthKit.instance().setConfigurator(original);
		}
	}

	private static void assertInner() {
		assertEquals(set("a", "b"), DataAuthCtx.getIncludedScopes());
		assertEquals(set("x"), DataAuthCtx.getExcludedScopes());
		assertEquals(DataScopeRelation.OR, DataAuthCtx.getRelation());
	}

	private static void assertOuter() {
		assertEquals(set("a"), DataAuthCtx.getIncludedScopes());
		assertEquals(set(), DataAuthCtx.getExcludedScopes());
		assertEquals(DataScopeRelation.AND, DataAuthCtx.getRelation());
	}

	@Test
	void executeRestoresThePreviousContext() throws Throwable {
		DataAuthCtx.setRelation(DataScopeRelation.AND);
		DataAuthCtx.addIncludedScope("a");
		String[] b = {"b"};
		String[] x = {"x"};
		// Inside, b and x join the outer a with relation OR although the outer set AND; after each
		// call the outer a and AND are back.
		DataAuthCtx.execute(DataAuthCtxTest::assertInner, b, x);
		assertOuter();
		assertEquals("v", DataAuthCtx.execute(() -> {
			assertInner();
			return "v";
		}, b, x));
		assertOuter();
		// Restoration also holds when the action throws, and scope y added inside is gone
		// afterwards.
		assertThrows(IllegalStateException.class, () -> DataAuthCtx.executeThrowably(() -> {
			assertInner();
			DataAuthCtx.addIncludedScope("y");
			throw new IllegalStateException();
		}, b, x));
		assertOuter();
		assertEquals("w", DataAuthCtx.executeThrowably(() -> {
			assertInner();
			return "w";
		}, DataScopeRelation.OR, b, x));
		assertOuter();
		// The same holds for the collection form and for a DataAuthEnv, and a checked exception
		// passes through unchanged.
		assertThrows(IOException.class, () -> DataAuthCtx.executeExceptionally(() -> {
			assertInner();
			throw new IOException();
		}, Collections.singleton("b"), Collections.singleton("x")));
		assertOuter();
		assertEquals("z", DataAuthCtx.executeExceptionally(() -> {
			assertInner();
			return "z";
		}, DataAuthEnv.of(DataScopeRelation.OR, set("b"), set("x"))));
		assertOuter();
	}

	@Test
	void continuedCarriesTheContextToAnotherThread() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// The worker thread first gets its own scope, worker.
			executor.submit(() -> DataAuthCtx.addIncludedScope("worker")).get();
			DataAuthCtx.addIncludedScope("main");
			// Run on the worker, the wrapped task sees the captured main plus the worker's own;
			// afterwards the worker has only worker again.
			Runnable continued = DataAuthCtx.continued(() -> assertEquals(set("main", "worker"), DataAuthCtx.getIncludedScopes()));
			executor.submit(continued).get();
			assertEquals(set("worker"), executor.submit(DataAuthCtx::getIncludedScopes).get());
			Supplier<Set<String>> supplier = DataAuthCtx.continued(() -> new HashSet<>(DataAuthCtx.getIncludedScopes()));
			assertEquals(set("main", "worker"), executor.submit(supplier::get).get());
			assertEquals(set("worker"), executor.submit(DataAuthCtx::getIncludedScopes).get());
		} finally {
			executor.shutdown();
		}
	}

	@Test
	void continuedCapturesTheContextWhenBuilt() throws Exception {
		DataAuthCtx.addIncludedScope("a");
		Supplier<Set<String>> supplier = DataAuthCtx.continued(() -> new HashSet<>(DataAuthCtx.getIncludedScopes()));
		// The capture happens when continued is called, so removing a afterwards doesn't change
		// what the task sees.
		DataAuthCtx.removeIncludedScope("a");
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			assertEquals(set("a"), executor.submit(supplier::get).get());
		} finally {
			executor.shutdown();
		}
	}

	@Test
	void pooledThreadDoesNotShareItsCreatorsScopes() throws Exception {
		DataAuthCtx.addIncludedScope("a");
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// Running a task with an explicit environment on another thread leaves this thread's
			// included a untouched.
			executor.submit(DataAuthCtx.continued(DataAuthEnv.of(DataScopeRelation.OR, set("e"), set()), () -> {})).get();
			assertEquals(set("a"), DataAuthCtx.getIncludedScopes());
		} finally {
			executor.shutdown();
		}
	}
}
