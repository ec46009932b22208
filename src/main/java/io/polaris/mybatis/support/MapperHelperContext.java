/*
 * Keeps per-thread state for passing extra parameters into MyBatis bound SQL, plus one
 * process-wide switch. bindAdditionalParameters ties a fresh map to one parameter object on the
 * current thread, and callers fill that map. A later enhanceBoundSql with that same object copies
 * the entries into the BoundSql and drops the binding. Objects are matched by identity, so an
 * equal but distinct object neither reuses nor consumes the binding. A second thread-local holds a
 * query-exists-by-count flag that reads as true when unset.
 */
package io.polaris.mybatis.support;

import io.polaris.core.annotation.Internal;
import io.polaris.core.tuple.Tuple2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ibatis.mapping.BoundSql;

/**
 * Context of MapperHelper
 */
@Internal
public class MapperHelperContext {
    /**
     * Shared by all threads, unlike the thread-locals below; starts false.
     */
    private static final AtomicBoolean enableEnhanceBoundSql = new AtomicBoolean(false);
    private static final ThreadLocal<Tuple2<Object, Map<String, Object>>> additionalParametersLocal = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> queryExistsByCountLocal = new ThreadLocal<>();

    public static void enableEnhanceBoundSql(boolean enable) {
        enableEnhanceBoundSql.set(enable);
    }

    public static boolean isEnabledEnhanceBoundSql() {
        return enableEnhanceBoundSql.get();
    }

    /**
     * Apply bound additional parameters binding to :boundSql:
     *
     * @see #bindAdditionalParameters(Object)
     */
    public static void enhanceBoundSql(BoundSql boundSql) {
        Object parameterObject = boundSql.getParameterObject();
        enhanceBoundSql(boundSql, parameterObject);
    }

    /**
     * Apply bound additional parameters binding to :boundSql:
     *
     * @see #bindAdditionalParameters(Object)
     */
    public static void enhanceBoundSql(BoundSql boundSql, Object parameterObject) {
        Tuple2<Object, Map<String, Object>> tuple = additionalParametersLocal.get();
        // The binding applies only to the exact object it was made for; on a mismatch it is left
        // in place for a later call.
        if (tuple == null || tuple.getFirst() != parameterObject) {
            return;
        }
        try {
            Map<String, Object> params = tuple.getSecond();
            if (params != null && !params.isEmpty()) {
                params.forEach(boundSql::setAdditionalParameter);
            }
        } finally {
            // Removed in finally so the binding is used once, even if copying a parameter throws.
            additionalParametersLocal.remove();
        }
    }

    /**
     * Gets the bound additional parameters
     */
    public static Map<String, Object> getBoundAdditionalParameters(Object parameterObject) {
        Tuple2<Object, Map<String, Object>> tuple = additionalParametersLocal.get();
        if (tuple == null || tuple.getFirst() != parameterObject) {
            return null;
        }
        return tuple.getSecond();
    }

    /**
     * Binding :parameterObject: to an additional parameters
     *
     * @param parameterObject to bind
     */
    public static Map<String, Object> bindAdditionalParameters(Object parameterObject) {
        Map<String, Object> additionalParameters = getBoundAdditionalParameters(parameterObject);
        // A missing binding, or one made for another object, is replaced with a new empty map,
        // which discards the earlier entries.
        if (additionalParameters == null) {
            additionalParameters = new HashMap<>();
            additionalParametersLocal.set(Tuple2.of(parameterObject, additionalParameters));
        }
        return additionalParameters;
    }

    /**
     * clear the bound additional parameters
     */
    public static void clearAdditionalParameters() {
        additionalParametersLocal.remove();
    }

    /**
     * Whether the query-exists-by-count flag is set for the current thread; true when unset
     */
    public static boolean isQueryExistsByCount() {
        Boolean bool = queryExistsByCountLocal.get();
        return bool == null || bool;
    }

    /**
     * set the query-exists-by-count flag for the current thread
     */
    public static void setQueryExistsByCount(boolean queryByCount) {
        queryExistsByCountLocal.set(queryByCount);
    }

    public static void clearQueryExistsByCount() {
        // Removing rather than setting false returns the flag to its default of true and leaves no
        // value behind on a reused thread.
        queryExistsByCountLocal.remove();
    }

}
