/*
 * Keeps per-thread data-permission settings (a relation plus sets of included and excluded scope
 * names) and resolves the effective values by merging them with environment and global settings.
 * Callers either change the thread's state directly through the add, remove and clear methods, or
 * run a task through one of the execute families. Those layer new values over the current ones for
 * the task's duration and restore a copy of the previous state in a finally block.
 * getComputedRelation and getComputedScopes combine this thread's state with the
 * DataAuthEnvProvider and configurator obtained from DataAuthKit. capture and the continued
 * wrappers snapshot the state as a DataAuthEnv so it can be replayed inside another task.
 */
package io.polaris.mybatis.auth;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.alibaba.ttl.TtlCopier;

import io.polaris.core.function.Executable;
import io.polaris.core.function.ThrowableExecution;
import io.polaris.core.function.ThrowableSupplier;
import io.polaris.mybatis.auth.annotation.DataScope;
import io.polaris.mybatis.auth.consts.DataScopeRelation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Every member is static, and the three thread-local fields below hold all mutable state, so each
 * method reads or changes only the calling thread's values.
 */
public class DataAuthCtx {
    /**
     * TransmittableThreadLocal lets these values follow a task into pooled threads when those
     * threads or tasks are wrapped for transmission. Plain child-thread inheritance works too. All
     * three hold the context only for the current thread: a child thread, or a transmitted value,
     * gets its own copy of a scope set.
     */
    private static final TtlCopier<Set<String>> SCOPE_COPIER = set -> set == null ? null : new LinkedHashSet<>(set);
    /**
     * Null means no relation has been set on this thread. getRelation maps null to OR.
     * getComputedRelation treats null and UNSET alike and falls through to the provider and global
     * levels.
     */
    private static final ThreadLocal<DataScopeRelation> RELATION = new TransmittableThreadLocal<>();
    /**
     * Starts as null and is created lazily by addIncludedScope. The remove methods drop the entry
     * again once the set empties, so within this class the stored value is either null or a
     * non-empty set. The set is mutated in place, never replaced, while it exists.
     */
    private static final ThreadLocal<Set<String>> INCLUDED_SCOPE = TransmittableThreadLocal.withInitialAndCopier(() -> null, SCOPE_COPIER);
    /**
     * Follows the same null-or-non-empty rule and in-place mutation as INCLUDED_SCOPE.
     */
    private static final ThreadLocal<Set<String>> EXCLUDED_SCOPE = TransmittableThreadLocal.withInitialAndCopier(() -> null, SCOPE_COPIER);

    /**
     * The relation falls back to OR when nothing is set on this thread. Both scope sets are never
     * null, only possibly empty, and are copies that later changes on this thread leave alone.
     */
    public static DataAuthEnv capture() {
        // Because the relation comes from getRelation, a thread with nothing set captures OR
        // rather than null. When the env is replayed, execute stores that OR explicitly, and
        // getComputedRelation then stops at the thread level instead of falling through to the
        // provider or the global relation.
        return new DataAuthEnv(getRelation(), new LinkedHashSet<>(getIncludedScopes()), new LinkedHashSet<>(getExcludedScopes()));
    }

    /**
     * The snapshot is taken now, on the wrapping thread, not when the returned Runnable runs.
     * Changes this thread makes after wrapping do not reach the task.
     */
    public static Runnable continued(Runnable runnable) {
        return continued(capture(), runnable);
    }

    /**
     * Captures at wrap time, like the Runnable form, and returns the supplier's result unchanged.
     */
    public static <T> Supplier<T> continued(Supplier<T> supplier) {
        return continued(capture(), supplier);
    }

    /**
     * A null env is accepted; the resulting Runnable then runs the task with whatever state the
     * executing thread already has (see doContinued).
     */
    public static Runnable continued(DataAuthEnv env, Runnable runnable) {
        return () -> doContinued(env, runnable);
    }

    public static <T> Supplier<T> continued(DataAuthEnv env, Supplier<T> supplier) {
        return () -> doContinued(env, supplier);
    }

    /**
     * With an env, this goes through execute, so the executing thread's own prior state is put
     * back after the task, even if the task throws. With a null env, nothing is layered or
     * restored.
     */
    public static void doContinued(DataAuthEnv env, Runnable runnable) {
        if (env != null) {
            execute(runnable, env.relation, env.includedScopes, env.excludedScopes);
        } else {
            runnable.run();
        }
    }

    /**
     * Same branching as the Runnable form. The supplier's value is returned only after execute has
     * restored the previous state.
     */
    public static <T> T doContinued(DataAuthEnv env, Supplier<T> supplier) {
        if (env != null) {
            return execute(supplier, env.relation, env.includedScopes, env.excludedScopes);
        }
        return supplier.get();
    }

    /**
     * Returns the first relation that is neither null nor UNSET, checking in order: this thread,
     * the provider's current env, then the configurator's global relation; if none qualifies, OR.
     * For example, with the thread holding UNSET and the provider's env carrying a set relation R,
     * R is returned and the configurator is never consulted.
     */
    public static DataScopeRelation getComputedRelation() {
        DataScopeRelation relation = RELATION.get();
        if (relation != null && relation != DataScopeRelation.UNSET) {
            return relation;
        }
        // A missing provider, or a provider returning a null env, skips this level without error.
        DataAuthEnvProvider dataAuthEnvProvider = DataAuthKit.instance().getDataAuthEnvProvider();
        if (dataAuthEnvProvider != null) {
            DataAuthEnv dataAuthEnv = dataAuthEnvProvider.getDataAuthEnv();
            if (dataAuthEnv != null) {
                relation = dataAuthEnv.relation;
                if (relation != null && relation != DataScopeRelation.UNSET) {
                    return relation;
                }
            }
        }
        // The configurator may also be absent; an UNSET global relation counts the same as no
        // relation.
        DataAuthConfigurator configurator = DataAuthKit.instance().getConfigurator();
        if (configurator != null) {
            relation = configurator.getGlobalRelation();
            if (relation != null && relation != DataScopeRelation.UNSET) {
                return relation;
            }
        }
        // default is or
        return DataScopeRelation.OR;
    }

    /**
     * Builds a new ordered set in a fixed order: add global scopes, add env includes, remove env
     * excludes, add thread includes, remove thread excludes. Later steps override earlier ones.
     * Example: global {a,b}, env include {c} and exclude {a} give {b,c}; thread include {a} gives
     * {b,c,a}; thread exclude {c} leaves {b,a}, in that iteration order. The relation plays no
     * part here.
     */
    public static Set<String> getComputedScopes() {
        Set<String> set = new LinkedHashSet<>();
        DataAuthConfigurator configurator = DataAuthKit.instance().getConfigurator();
        if (configurator != null) {
            Set<String> globalScopes = configurator.getGlobalScopes();
            if (globalScopes != null && !globalScopes.isEmpty()) {
                set.addAll(globalScopes);
            }
        }
        DataAuthEnvProvider dataAuthEnvProvider = DataAuthKit.instance().getDataAuthEnvProvider();
        if (dataAuthEnvProvider != null) {
            DataAuthEnv dataAuthEnv = dataAuthEnvProvider.getDataAuthEnv();
            if (dataAuthEnv != null) {
                Set<String> includedScopes = dataAuthEnv.includedScopes;
                if (includedScopes != null && !includedScopes.isEmpty()) {
                    set.addAll(includedScopes);
                }
                Set<String> excludedScopes = dataAuthEnv.excludedScopes;
                if (excludedScopes != null && !excludedScopes.isEmpty()) {
                    // Env exclusions only strip what the global and env levels contributed at this
                    // point; a thread inclusion below can add the same scope back.
                    set.removeAll(excludedScopes);
                }
            }
        }
        // Thread inclusions are applied after the env level, so they re-add scopes that the env
        // excluded.
        Set<String> includedScopes = INCLUDED_SCOPE.get();
        if (includedScopes != null && !includedScopes.isEmpty()) {
            set.addAll(includedScopes);
        }
        // Applied last, so a thread exclusion removes a scope whichever level supplied it.
        Set<String> excludedScopes = EXCLUDED_SCOPE.get();
        if (excludedScopes != null && !excludedScopes.isEmpty()) {
            set.removeAll(excludedScopes);
        }
        // The set is built fresh on each call, so wrapping it read-only stops callers from
        // changing the result, and the thread state is never exposed here.
        return Collections.unmodifiableSet(set);
    }

    @Nonnull
    public static DataScopeRelation getRelation() {
        // Unlike getComputedRelation, this returns UNSET unchanged and never consults the provider
        // or configurator; only null is replaced by OR.
        DataScopeRelation relation = RELATION.get();
        if (relation == null) {
            return DataScopeRelation.OR;
        }
        return relation;
    }

    @Nonnull
    public static Set<String> getIncludedScopes() {
        // The result is a read-only view of the live thread set, not a copy, so later additions or
        // removals on this thread show through it. Callers needing a snapshot must copy it, as
        // capture does.
        Set<String> set = INCLUDED_SCOPE.get();
        if (set != null && !set.isEmpty()) {
            return Collections.unmodifiableSet(set);
        }
        return Collections.emptySet();
    }

    @Nonnull
    public static Set<String> getExcludedScopes() {
        // Returns a live read-only view, the same way getIncludedScopes does, or the shared empty
        // set when nothing is stored.
        Set<String> set = EXCLUDED_SCOPE.get();
        if (set != null && !set.isEmpty()) {
            return Collections.unmodifiableSet(set);
        }
        return Collections.emptySet();
    }

    /**
     * The annotation's relation replaces the thread's relation outright, while its include and
     * exclude names are merged into the existing sets.
     */
    public static void addScope(@Nonnull DataScope dataScope) {
        setRelation(dataScope.relation());
        addIncludedScope(dataScope.include());
        addExcludedScope(dataScope.exclude());
    }

    /**
     * The relation is always overwritten. Null or empty collections leave the matching set
     * untouched, so passing empty collections changes only the relation.
     */
    public static void addScope(@Nonnull DataScopeRelation relation, Collection<String> includedScopes, Collection<String> excludedScopes) {
        setRelation(relation);
        addIncludedScope(includedScopes);
        addExcludedScope(excludedScopes);
    }

    public static void setRelation(@Nonnull DataScopeRelation relation) {
        // Storing UNSET is allowed; getRelation then returns UNSET, and getComputedRelation falls
        // through to the lower levels.
        RELATION.set(relation);
    }

    public static void addIncludedScope(@Nonnull String scope) {
        addIncludedScope(Collections.singletonList(scope));
    }


    public static void addExcludedScope(@Nonnull String scope) {
        addExcludedScope(Collections.singletonList(scope));
    }

    /**
     * Arrays.asList only wraps the array, but addAll copies its elements into the thread set, so
     * later writes to the array do not affect the stored scopes.
     */
    public static void addIncludedScope(@Nonnull String[] scopes) {
        addIncludedScope(Arrays.asList(scopes));
    }

    public static void addExcludedScope(@Nonnull String[] scopes) {
        addExcludedScope(Arrays.asList(scopes));
    }

    /**
     * The early return stops an empty set from being created, which keeps the null-or-non-empty
     * rule that the remove methods rely on. Duplicate names collapse in the set, and
     * first-insertion order is kept.
     */
    public static void addIncludedScope(Collection<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            return;
        }
        // The new set is registered before the elements are added. Because addAll then mutates it
        // in place, views previously returned by getIncludedScopes see the new names.
        Set<String> set = INCLUDED_SCOPE.get();
        if (set == null) {
            set = new LinkedHashSet<>();
            INCLUDED_SCOPE.set(set);
        }
        set.addAll(scopes);
    }

    /**
     * Mirrors addIncludedScope for the exclusion set, including lazy creation and in-place
     * mutation.
     */
    public static void addExcludedScope(Collection<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            return;
        }
        Set<String> set = EXCLUDED_SCOPE.get();
        if (set == null) {
            set = new LinkedHashSet<>();
            EXCLUDED_SCOPE.set(set);
        }
        set.addAll(scopes);
    }

    /**
     * Removing a name that is absent, or calling this when no set exists, changes nothing. When
     * the last name goes, the thread-local entry is removed so the next get returns the initial
     * null.
     */
    public static void removeIncludedScope(@Nonnull String scope) {
        Set<String> set = INCLUDED_SCOPE.get();
        if (set != null) {
            set.remove(scope);
            if (set.isEmpty()) {
                INCLUDED_SCOPE.remove();
            }
        }
    }

    public static void removeExcludedScope(@Nonnull String scope) {
        Set<String> set = EXCLUDED_SCOPE.get();
        if (set != null) {
            set.remove(scope);
            if (set.isEmpty()) {
                EXCLUDED_SCOPE.remove();
            }
        }
    }

    /**
     * Ignores a null or empty argument. Otherwise it removes every listed name and drops the entry
     * once the set is empty, the same as the single-name form.
     */
    public static void removeIncludedScope(Collection<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            return;
        }
        Set<String> set = INCLUDED_SCOPE.get();
        if (set != null) {
            set.removeAll(scopes);
            if (set.isEmpty()) {
                INCLUDED_SCOPE.remove();
            }
        }
    }

    /**
     * Collection form for exclusions, with the same empty-set cleanup as removeIncludedScope.
     */
    public static void removeExcludedScope(Collection<String> scopes) {
        if (scopes == null || scopes.isEmpty()) {
            return;
        }
        Set<String> set = EXCLUDED_SCOPE.get();
        if (set != null) {
            set.removeAll(scopes);
            if (set.isEmpty()) {
                EXCLUDED_SCOPE.remove();
            }
        }
    }


    /**
     * Afterwards getRelation reports OR, and getComputedRelation falls through to the provider and
     * global levels.
     */
    public static void clearRelation() {
        RELATION.remove();
    }

    public static void clearIncludedScopes() {
        INCLUDED_SCOPE.remove();
    }

    public static void clearExcludedScopes() {
        EXCLUDED_SCOPE.remove();
    }

    /**
     * Resets all three values. The execute methods call this in their finally blocks before
     * putting back the saved state.
     */
    public static void clearAll() {
        clearRelation();
        clearIncludedScopes();
        clearExcludedScopes();
    }


    /**
     * Replays a captured env. The env's scope sets are merged into the current ones rather than
     * replacing them, and its relation replaces the current relation.
     */
    public static void execute(@Nonnull Runnable task, @Nonnull DataAuthEnv env) {
        execute(task, env.relation, env.includedScopes, env.excludedScopes);
    }

    public static void execute(@Nonnull Runnable task, @Nonnull DataScope dataScope) {
        execute(task, dataScope.relation(), dataScope.include(), dataScope.exclude());
    }

    /**
     * Overloads without a relation parameter pass OR. This overwrites any relation the thread
     * already had for the task's duration rather than keeping it.
     */
    public static void execute(@Nonnull Runnable task, @Nonnull String[] includedScopes) {
        execute(task, DataScopeRelation.OR, Arrays.asList(includedScopes));
    }

    public static void execute(@Nonnull Runnable task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes) {
        execute(task, relation, Arrays.asList(includedScopes));
    }

    public static void execute(@Nonnull Runnable task, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) {
        execute(task, DataScopeRelation.OR, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static void execute(@Nonnull Runnable task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) {
        execute(task, relation, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    /**
     * A null collection is tolerated because addIncludedScope ignores null. The exclusion side
     * gets an empty set, which leaves the current exclusions as they are.
     */
    public static void execute(@Nonnull Runnable task, Collection<String> includedScopes) {
        execute(task, DataScopeRelation.OR, includedScopes, Collections.emptySet());
    }

    public static void execute(@Nonnull Runnable task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes) {
        execute(task, relation, includedScopes, Collections.emptySet());
    }

    public static void execute(@Nonnull Runnable task, Collection<String> includedScopes, Collection<String> excludedScopes) {
        execute(task, DataScopeRelation.OR, includedScopes, excludedScopes);
    }

    /**
     * Core of the Runnable family: snapshot, layer, run, restore. Example: the thread holds
     * include {a}; execute with include {b} lets the task see {a,b}, and afterwards the thread
     * holds {a} again. Nested calls unwind in reverse order, and an exception from the task
     * propagates only after the restore.
     */
    public static void execute(@Nonnull Runnable task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes, Collection<String> excludedScopes) {
        DataScopeRelation oldRelation = RELATION.get();
        Set<String> includedSet = INCLUDED_SCOPE.get();
        Set<String> excludedSet = EXCLUDED_SCOPE.get();
        // The copies must be taken before addScope, because addScope mutates the live sets in
        // place; without them the restore would put back the merged sets. An empty set is saved as
        // null, which matches the state that add and remove keep.
        Set<String> oldIncludeSet = includedSet == null || includedSet.isEmpty() ? null : new LinkedHashSet<>(includedSet);
        Set<String> oldExcludeSet = excludedSet == null || excludedSet.isEmpty() ? null : new LinkedHashSet<>(excludedSet);
        addScope(relation, includedScopes, excludedScopes);
        try {
            task.run();
        } finally {
            // Clearing first also discards anything the task itself added to or removed from the
            // thread state, so the caller gets back exactly what it had before.
            clearAll();
            // If no relation was set before, it stays cleared, and getComputedRelation resumes
            // falling through to the provider and global levels.
            if (oldRelation != null) {
                setRelation(oldRelation);
            }
            if (oldIncludeSet != null) {
                addIncludedScope(oldIncludeSet);
            }
            if (oldExcludeSet != null) {
                addExcludedScope(oldExcludeSet);
            }
        }
    }


    /**
     * Same env replay as the Runnable form, returning the supplier's value.
     */
    public static <V> V execute(@Nonnull Supplier<V> task, @Nonnull DataAuthEnv env) {
        return execute(task, env.relation, env.includedScopes, env.excludedScopes);
    }

    public static <V> V execute(@Nonnull Supplier<V> task, @Nonnull DataScope dataScope) {
        return execute(task, dataScope.relation(), dataScope.include(), dataScope.exclude());
    }

    public static <V> V execute(@Nonnull Supplier<V> task, @Nonnull String[] includedScopes) {
        return execute(task, DataScopeRelation.OR, Arrays.asList(includedScopes));
    }

    public static <V> V execute(@Nonnull Supplier<V> task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes) {
        return execute(task, relation, Arrays.asList(includedScopes));
    }

    public static <V> V execute(@Nonnull Supplier<V> task, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) {
        return execute(task, DataScopeRelation.OR, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static <V> V execute(@Nonnull Supplier<V> task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) {
        return execute(task, relation, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static <V> V execute(@Nonnull Supplier<V> task, Collection<String> includedScopes) {
        return execute(task, DataScopeRelation.OR, includedScopes, Collections.emptySet());
    }

    public static <V> V execute(@Nonnull Supplier<V> task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes) {
        return execute(task, relation, includedScopes, Collections.emptySet());
    }

    public static <V> V execute(@Nonnull Supplier<V> task, Collection<String> includedScopes, Collection<String> excludedScopes) {
        return execute(task, DataScopeRelation.OR, includedScopes, excludedScopes);
    }

    /**
     * Same snapshot-and-restore sequence as the Runnable version. The supplier runs with the
     * layered scopes, and its value is handed back after the finally block has restored the
     * previous state.
     */
    public static <V> V execute(@Nonnull Supplier<V> task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes, Collection<String> excludedScopes) {
        DataScopeRelation oldRelation = RELATION.get();
        Set<String> includedSet = INCLUDED_SCOPE.get();
        Set<String> excludedSet = EXCLUDED_SCOPE.get();
        Set<String> oldIncludeSet = includedSet == null || includedSet.isEmpty() ? null : new LinkedHashSet<>(includedSet);
        Set<String> oldExcludeSet = excludedSet == null || excludedSet.isEmpty() ? null : new LinkedHashSet<>(excludedSet);
        addScope(relation, includedScopes, excludedScopes);
        try {
            return task.get();
        } finally {
            clearAll();
            if (oldRelation != null) {
                setRelation(oldRelation);
            }
            if (oldIncludeSet != null) {
                addIncludedScope(oldIncludeSet);
            }
            if (oldExcludeSet != null) {
                addExcludedScope(oldExcludeSet);
            }
        }
    }


    /**
     * For tasks that may throw any Throwable; it propagates unchanged once the previous state is
     * back.
     */
    public static void executeThrowably(@Nonnull ThrowableExecution task, @Nonnull DataAuthEnv env) throws Throwable {
        executeThrowably(task, env.relation, env.includedScopes, env.excludedScopes);
    }

    public static void executeThrowably(@Nonnull ThrowableExecution task, @Nonnull DataScope dataScope) throws Throwable {
        executeThrowably(task, dataScope.relation(), dataScope.include(), dataScope.exclude());
    }

    public static void executeThrowably(@Nonnull ThrowableExecution task, @Nonnull String[] includedScopes) throws Throwable {
        executeThrowably(task, DataScopeRelation.OR, Arrays.asList(includedScopes));
    }

    public static void executeThrowably(@Nonnull ThrowableExecution task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes) throws Throwable {
        executeThrowably(task, relation, Arrays.asList(includedScopes));
    }

    public static void executeThrowably(@Nonnull ThrowableExecution task, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) throws Throwable {
        executeThrowably(task, DataScopeRelation.OR, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static void executeThrowably(@Nonnull ThrowableExecution task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) throws Throwable {
        executeThrowably(task, relation, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static void executeThrowably(@Nonnull ThrowableExecution task, Collection<String> includedScopes) throws Throwable {
        executeThrowably(task, DataScopeRelation.OR, includedScopes, Collections.emptySet());
    }

    public static void executeThrowably(@Nonnull ThrowableExecution task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes) throws Throwable {
        executeThrowably(task, relation, includedScopes, Collections.emptySet());
    }

    public static void executeThrowably(@Nonnull ThrowableExecution task, Collection<String> includedScopes, Collection<String> excludedScopes) throws Throwable {
        executeThrowably(task, DataScopeRelation.OR, includedScopes, excludedScopes);
    }

    /**
     * Same sequence as the Runnable core, with the restore running in finally for errors and
     * checked throwables alike.
     */
    public static void executeThrowably(@Nonnull ThrowableExecution task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes, Collection<String> excludedScopes) throws Throwable {
        DataScopeRelation oldRelation = RELATION.get();
        Set<String> includedSet = INCLUDED_SCOPE.get();
        Set<String> excludedSet = EXCLUDED_SCOPE.get();
        Set<String> oldIncludeSet = includedSet == null || includedSet.isEmpty() ? null : new LinkedHashSet<>(includedSet);
        Set<String> oldExcludeSet = excludedSet == null || excludedSet.isEmpty() ? null : new LinkedHashSet<>(excludedSet);
        addScope(relation, includedScopes, excludedScopes);
        try {
            task.execute();
        } finally {
            clearAll();
            if (oldRelation != null) {
                setRelation(oldRelation);
            }
            if (oldIncludeSet != null) {
                addIncludedScope(oldIncludeSet);
            }
            if (oldExcludeSet != null) {
                addExcludedScope(oldExcludeSet);
            }
        }
    }

    /**
     * Value-returning variant for ThrowableSupplier, replaying the env.
     */
    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, @Nonnull DataAuthEnv env) throws Throwable {
        return executeThrowably(task, env.relation, env.includedScopes, env.excludedScopes);
    }

    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, @Nonnull DataScope dataScope) throws Throwable {
        return executeThrowably(task, dataScope.relation(), dataScope.include(), dataScope.exclude());
    }

    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, @Nonnull String[] includedScopes) throws Throwable {
        return executeThrowably(task, DataScopeRelation.OR, Arrays.asList(includedScopes));
    }

    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes) throws Throwable {
        return executeThrowably(task, relation, Arrays.asList(includedScopes));
    }

    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) throws Throwable {
        return executeThrowably(task, DataScopeRelation.OR, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) throws Throwable {
        return executeThrowably(task, relation, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, Collection<String> includedScopes) throws Throwable {
        return executeThrowably(task, DataScopeRelation.OR, includedScopes, Collections.emptySet());
    }

    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes) throws Throwable {
        return executeThrowably(task, relation, includedScopes, Collections.emptySet());
    }

    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, Collection<String> includedScopes, Collection<String> excludedScopes) throws Throwable {
        return executeThrowably(task, DataScopeRelation.OR, includedScopes, excludedScopes);
    }

    /**
     * Same sequence; the supplier's value or Throwable reaches the caller only after the earlier
     * state has been put back.
     */
    public static <V> V executeThrowably(@Nonnull ThrowableSupplier<V> task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes, Collection<String> excludedScopes) throws Throwable {
        DataScopeRelation oldRelation = RELATION.get();
        Set<String> includedSet = INCLUDED_SCOPE.get();
        Set<String> excludedSet = EXCLUDED_SCOPE.get();
        Set<String> oldIncludeSet = includedSet == null || includedSet.isEmpty() ? null : new LinkedHashSet<>(includedSet);
        Set<String> oldExcludeSet = excludedSet == null || excludedSet.isEmpty() ? null : new LinkedHashSet<>(excludedSet);
        addScope(relation, includedScopes, excludedScopes);
        try {
            return task.get();
        } finally {
            clearAll();
            if (oldRelation != null) {
                setRelation(oldRelation);
            }
            if (oldIncludeSet != null) {
                addIncludedScope(oldIncludeSet);
            }
            if (oldExcludeSet != null) {
                addExcludedScope(oldExcludeSet);
            }
        }
    }


    /**
     * Variant for Executable tasks, whose checked exceptions are declared as Exception.
     */
    public static void executeExceptionally(@Nonnull Executable task, @Nonnull DataAuthEnv env) throws Exception {
        executeExceptionally(task, env.relation, env.includedScopes, env.excludedScopes);
    }

    public static void executeExceptionally(@Nonnull Executable task, @Nonnull DataScope dataScope) throws Exception {
        executeExceptionally(task, dataScope.relation(), dataScope.include(), dataScope.exclude());
    }

    public static void executeExceptionally(@Nonnull Executable task, @Nonnull String[] includedScopes) throws Exception {
        executeExceptionally(task, DataScopeRelation.OR, Arrays.asList(includedScopes));
    }

    public static void executeExceptionally(@Nonnull Executable task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes) throws Exception {
        executeExceptionally(task, relation, Arrays.asList(includedScopes));
    }

    public static void executeExceptionally(@Nonnull Executable task, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) throws Exception {
        executeExceptionally(task, DataScopeRelation.OR, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static void executeExceptionally(@Nonnull Executable task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) throws Exception {
        executeExceptionally(task, relation, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static void executeExceptionally(@Nonnull Executable task, Collection<String> includedScopes) throws Exception {
        executeExceptionally(task, DataScopeRelation.OR, includedScopes, Collections.emptySet());
    }

    public static void executeExceptionally(@Nonnull Executable task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes) throws Exception {
        executeExceptionally(task, relation, includedScopes, Collections.emptySet());
    }

    public static void executeExceptionally(@Nonnull Executable task, Collection<String> includedScopes, Collection<String> excludedScopes) throws Exception {
        executeExceptionally(task, DataScopeRelation.OR, includedScopes, excludedScopes);
    }

    /**
     * Same sequence as the other cores; any Exception from the task leaves after clearAll and the
     * restore.
     */
    public static void executeExceptionally(@Nonnull Executable task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes, Collection<String> excludedScopes) throws Exception {
        DataScopeRelation oldRelation = RELATION.get();
        Set<String> includedSet = INCLUDED_SCOPE.get();
        Set<String> excludedSet = EXCLUDED_SCOPE.get();
        Set<String> oldIncludeSet = includedSet == null || includedSet.isEmpty() ? null : new LinkedHashSet<>(includedSet);
        Set<String> oldExcludeSet = excludedSet == null || excludedSet.isEmpty() ? null : new LinkedHashSet<>(excludedSet);
        addScope(relation, includedScopes, excludedScopes);
        try {
            task.execute();
        } finally {
            clearAll();
            if (oldRelation != null) {
                setRelation(oldRelation);
            }
            if (oldIncludeSet != null) {
                addIncludedScope(oldIncludeSet);
            }
            if (oldExcludeSet != null) {
                addExcludedScope(oldExcludeSet);
            }
        }
    }


    /**
     * Callable variant, replaying the env and returning the call's result.
     */
    public static <V> V executeExceptionally(@Nonnull Callable<V> task, @Nonnull DataAuthEnv env) throws Exception {
        return executeExceptionally(task, env.relation, env.includedScopes, env.excludedScopes);
    }

    public static <V> V executeExceptionally(@Nonnull Callable<V> task, @Nonnull DataScope dataScope) throws Exception {
        return executeExceptionally(task, dataScope.relation(), dataScope.include(), dataScope.exclude());
    }

    public static <V> V executeExceptionally(@Nonnull Callable<V> task, @Nonnull String[] includedScopes) throws Exception {
        return executeExceptionally(task, DataScopeRelation.OR, Arrays.asList(includedScopes));
    }

    public static <V> V executeExceptionally(@Nonnull Callable<V> task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes) throws Exception {
        return executeExceptionally(task, relation, Arrays.asList(includedScopes));
    }

    public static <V> V executeExceptionally(@Nonnull Callable<V> task, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) throws Exception {
        return executeExceptionally(task, DataScopeRelation.OR, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static <V> V executeExceptionally(@Nonnull Callable<V> task, @Nonnull DataScopeRelation relation, @Nonnull String[] includedScopes, @Nonnull String[] excludedScopes) throws Exception {
        return executeExceptionally(task, relation, Arrays.asList(includedScopes), Arrays.asList(excludedScopes));
    }

    public static <V> V executeExceptionally(@Nonnull Callable<V> task, Collection<String> includedScopes) throws Exception {
        return executeExceptionally(task, DataScopeRelation.OR, includedScopes, Collections.emptySet());
    }

    public static <V> V executeExceptionally(@Nonnull Callable<V> task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes) throws Exception {
        return executeExceptionally(task, relation, includedScopes, Collections.emptySet());
    }

    public static <V> V executeExceptionally(@Nonnull Callable<V> task, Collection<String> includedScopes, Collection<String> excludedScopes) throws Exception {
        return executeExceptionally(task, DataScopeRelation.OR, includedScopes, excludedScopes);
    }

    /**
     * Same snapshot, layer and restore steps as the Runnable core, with task.call() supplying the
     * value returned after the restore.
     */
    public static <V> V executeExceptionally(@Nonnull Callable<V> task, @Nonnull DataScopeRelation relation, Collection<String> includedScopes, Collection<String> excludedScopes) throws Exception {
        DataScopeRelation oldRelation = RELATION.get();
        Set<String> includedSet = INCLUDED_SCOPE.get();
        Set<String> excludedSet = EXCLUDED_SCOPE.get();
        Set<String> oldIncludeSet = includedSet == null || includedSet.isEmpty() ? null : new LinkedHashSet<>(includedSet);
        Set<String> oldExcludeSet = excludedSet == null || excludedSet.isEmpty() ? null : new LinkedHashSet<>(excludedSet);
        addScope(relation, includedScopes, excludedScopes);
        try {
            return task.call();
        } finally {
            clearAll();
            if (oldRelation != null) {
                setRelation(oldRelation);
            }
            if (oldIncludeSet != null) {
                addIncludedScope(oldIncludeSet);
            }
            if (oldExcludeSet != null) {
                addExcludedScope(oldExcludeSet);
            }
        }
    }

}
