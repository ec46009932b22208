/*
 * Gives MyBatis interceptor code access to state MyBatis keeps in non-public fields: the delegate
 * of a RoutingStatementHandler, the MappedStatement of a BaseStatementHandler and the additional
 * parameters of a BoundSql. It also looks up the mapper interface method that a statement id
 * names. One lazily created shared instance holds all of this state. Each field accessor is built
 * once on first use, preferring a method handle and falling back to reflective Field reads. A
 * failed read ends in a logged warning and a null result rather than an exception. Method lookups
 * are cached per statement id, including the ones that found nothing.
 */
package io.polaris.mybatis.support;

import io.polaris.core.reflect.Methods;
import io.polaris.core.reflect.Reflects;
import io.polaris.core.tuple.Ref;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.ibatis.executor.statement.BaseStatementHandler;
import org.apache.ibatis.executor.statement.RoutingStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterceptorHelper {
    private static final Logger log = LoggerFactory.getLogger(InterceptorHelper.class);
    /**
     * Volatile so the double-checked creation in instance() publishes a fully constructed object
     * to other threads.
     */
    private static volatile InterceptorHelper instance;

    /**
     * Accessor functions stay null until first use; volatile lets the unlocked null check in each
     * getter see a function another thread assigned under the lock.
     */
    private volatile Function<RoutingStatementHandler, StatementHandler> getDelegate;
    private volatile Function<BaseStatementHandler, MappedStatement> getMappedStatement;
    private volatile Function<BoundSql, Map<String, Object>> getAdditionalParameters;
    /**
     * Maps a statement id to its resolved method, or to an empty Ref when none could be resolved,
     * so a failed lookup is not repeated.
     */
    private final Map<String, Ref<Method>> statementMethodCache = new ConcurrentHashMap<String, Ref<Method>>();

    private InterceptorHelper() {

    }

    /**
     * Double-checked locking: the unlocked check avoids synchronising once the instance exists,
     * and the locked re-check stops two threads from both creating one.
     */
    public static InterceptorHelper instance() {
        if (instance == null) {
            synchronized (InterceptorHelper.class) {
                if (instance == null) {
                    instance = new InterceptorHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the mapper method a statement id names, or null when the class cannot be loaded, the
     * id has no dot or the name matches no method or several. A null id throws, since
     * ConcurrentHashMap rejects null keys.
     */
    @Nullable
    public Method getStatementMethod(String statementId) {
        Ref<Method> ref = statementMethodCache.get(statementId);
        if (ref == null) {
            synchronized (statementMethodCache) {
                // Re-read under the lock so only one thread resolves a given id and the others
                // reuse its entry.
                ref = statementMethodCache.get(statementId);
                if (ref == null) {
                    try {
                        // Example: for "a.b.UserMapper.selectById" the class part is
                        // "a.b.UserMapper" and the method part is "selectById"; with no dot,
                        // lastIndexOf gives -1, substring throws and the catch records a miss.
                        int idx = statementId.lastIndexOf(".");
                        String mapperClassName = statementId.substring(0, idx);
                        String mapperMethodName = statementId.substring(idx + 1);
                        Class<?> mapperClass = Class.forName(mapperClassName);
                        // Only public methods that are neither default nor static and carry
                        // exactly this name count as candidates.
                        List<Method> methods = Reflects.getPublicMethods(mapperClass, m -> !m.isDefault() && !Modifier.isStatic(m.getModifiers()) && mapperMethodName.equals(m.getName()));
                        // Overloads are ambiguous, so two or more matches, like zero, leave ref
                        // null and end as a cached miss.
                        if (methods.size() == 1) {
                            ref = Ref.of(methods.get(0));
                        }
                    } catch (Exception e) {
                        log.warn("", e);
                    }
                    if (ref == null) {
                        ref = Ref.of(null);
                    }
                    // Hits and misses are both stored, so each id is resolved at most once.
                    statementMethodCache.put(statementId, ref);
                }
            }
        }
        return ref.get();
    }

    /**
     * Reads the private additionalParameters map of a BoundSql, returning null if neither the
     * method handle nor the field read works.
     */
    public Map<String, Object> getAdditionalParameters(BoundSql boundSql) {
        if (getAdditionalParameters == null) {
            synchronized (this) {
                if (getAdditionalParameters == null) {
                    // The Field is looked up first and captured by both accessor variants as their
                    // fallback.
                    Field field = Reflects.getField(BoundSql.class, "additionalParameters");
                    Reflects.setAccessible(field);
                    try {
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        Class<Map<String, Object>> fieldType = (Class) Map.class;
                        // If creating the handle throws, the catch below installs an accessor that
                        // only reads the field.
                        MethodHandle methodHandle = Methods.findPrivateGetter(BoundSql.class, "additionalParameters", fieldType);
                        getAdditionalParameters = instance -> {
                            try {
                                // invokeExact requires the call-site type to match the handle
                                // exactly, which the argument and result casts provide; any
                                // mismatch or other failure falls through to the field read.
                                return (Map<String, Object>) methodHandle.invokeExact((BoundSql) instance);
                            } catch (Throwable e) {
                                try {
                                    // Guards a null field so the accessor returns null instead of
                                    // throwing.
                                    if (field == null) {
                                        return null;
                                    }
                                    return (Map<String, Object>) field.get(instance);
                                } catch (Throwable ex) {
                                    log.warn("", ex);
                                    return null;
                                }
                            }
                        };
                    } catch (Throwable e) {
                        getAdditionalParameters = instance -> {
                            try {
                                if (field == null) {
                                    return null;
                                }
                                return (Map<String, Object>) field.get(instance);
                            } catch (Throwable ex) {
                                log.warn("", ex);
                                return null;
                            }
                        };
                    }
                }
            }
        }
        // Every call after the first arrives here without taking the lock.
        return getAdditionalParameters.apply(boundSql);
    }

    /**
     * Same lazy build and fallback chain as getAdditionalParameters, for the mappedStatement
     * field; all three builds lock on this same instance.
     */
    public MappedStatement getMappedStatement(BaseStatementHandler statementHandler) {
        if (getMappedStatement == null) {
            synchronized (this) {
                if (getMappedStatement == null) {
                    Field field = Reflects.getField(BaseStatementHandler.class, "mappedStatement");
                    Reflects.setAccessible(field);
                    try {
                        MethodHandle methodHandle = Methods.findPrivateGetter(BaseStatementHandler.class, "mappedStatement", MappedStatement.class);
                        getMappedStatement = instance -> {
                            try {
                                return (MappedStatement) methodHandle.invokeExact((BaseStatementHandler) instance);
                            } catch (Throwable e) {
                                try {
                                    if (field == null) {
                                        return null;
                                    }
                                    return (MappedStatement) field.get(instance);
                                } catch (Throwable ex) {
                                    log.warn("", ex);
                                    return null;
                                }
                            }
                        };
                    } catch (Throwable e) {
                        getMappedStatement = instance -> {
                            try {
                                if (field == null) {
                                    return null;
                                }
                                return (MappedStatement) field.get(instance);
                            } catch (Throwable ex) {
                                log.warn("", ex);
                                return null;
                            }
                        };
                    }
                }
            }
        }
        return getMappedStatement.apply(statementHandler);
    }

    /**
     * Same pattern for the delegate field, yielding the concrete handler a RoutingStatementHandler
     * forwards to, or null on failure.
     */
    public StatementHandler getDelegate(RoutingStatementHandler statementHandler) {
        if (getDelegate == null) {
            synchronized (this) {
                if (getDelegate == null) {
                    Field field = Reflects.getField(RoutingStatementHandler.class, "delegate");
                    Reflects.setAccessible(field);
                    try {
                        MethodHandle methodHandle = Methods.findPrivateGetter(RoutingStatementHandler.class, "delegate", StatementHandler.class);
                        getDelegate = instance -> {
                            try {
                                return (StatementHandler) methodHandle.invokeExact((RoutingStatementHandler) instance);
                            } catch (Throwable e) {
                                try {
                                    if (field == null) {
                                        return null;
                                    }
                                    return (StatementHandler) field.get(instance);
                                } catch (Throwable ex) {
                                    log.warn("", ex);
                                    return null;
                                }
                            }
                        };
                    } catch (Throwable e) {
                        getDelegate = instance -> {
                            try {
                                if (field == null) {
                                    return null;
                                }
                                return (StatementHandler) field.get(instance);
                            } catch (Throwable ex) {
                                log.warn("", ex);
                                return null;
                            }
                        };
                    }
                }
            }
        }
        return getDelegate.apply(statementHandler);
    }
}
