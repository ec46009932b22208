/*
 * Reads private MyBatis internals (a routing handler's delegate, a base handler's mapped statement
 * and a BoundSql's additional parameters) through getter functions held on one shared instance.
 * Each public accessor builds its getter on first use under a lock on the instance, caches it in a
 * volatile field, then applies it. Getters try a method handle first and fall back to a reflective
 * field read, yielding null when neither works.
 */
package io.polaris.mybatis.interceptor;

import io.polaris.core.reflect.Methods;
import io.polaris.core.reflect.Reflects;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Function;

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
	 * Volatile so the double-checked locking in instance() never publishes a half-built object to
	 * another thread.
	 */
	private static volatile InterceptorHelper instance;

	private volatile Function<RoutingStatementHandler, StatementHandler> getDelegate;
	private volatile Function<BaseStatementHandler, MappedStatement> getMappedStatement;
	private volatile Function<BoundSql, Map<String, Object>> getAdditionalParameters;

	private InterceptorHelper() {
	}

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
	 * Builds a getter for a private field, preferring a method handle and falling back to
	 * reflective field access; returns null when the field cannot be read.
	 */
	@SuppressWarnings("unchecked")
	private <O, F> Function<O, F> getPrivateGetter(Class<O> clazz, String fieldName, Class<F> fieldType) {
		try {
			MethodHandle methodHandle = Methods.findPrivateGetter(clazz, fieldName, fieldType);
			// The field is looked up even when the handle is found, so the getter can still fall
			// back to it if invoking the handle throws.
			Field field = Reflects.getField(clazz, fieldName);
			Reflects.setAccessible(field);
			return (target) -> {
				try {
					return (F) methodHandle.invoke(target);
				} catch (Throwable e1) {
					try {
						if (field == null) {
							return null;
						}
						return (F) field.get(target);
					} catch (Throwable e2) {
						// Read failures are logged and turned into null, so callers get null
						// instead of an exception.
						log.warn("", e2);
						return null;
					}
				}
			};
		} catch (Exception ex) {
			// When the handle cannot be built, only the reflective path is used, and a missing
			// field makes the getter always return null.
			Field field = Reflects.getField(clazz, fieldName);
			Reflects.setAccessible(field);
			return (target) -> {
				try {
					if (field == null) {
						return null;
					}
					return (F) field.get(target);
				} catch (Throwable e2) {
					log.warn("", e2);
					return null;
				}
			};
		}
	}

	public Map<String, Object> getAdditionalParameters(BoundSql boundSql) {
		if (getAdditionalParameters == null) {
			synchronized (this) {
				if (getAdditionalParameters == null) {
					// A raw cast is needed because a class literal cannot carry the Map's type
					// arguments.
					Class<Map<String, Object>> fieldType = (Class) Map.class;
					getAdditionalParameters = getPrivateGetter(BoundSql.class, "additionalParameters", fieldType);
				}
			}
		}
		// May return null when the field could not be read.
		return getAdditionalParameters.apply(boundSql);
	}

	public MappedStatement getMappedStatement(BaseStatementHandler statementHandler) {
		if (getMappedStatement == null) {
			synchronized (this) {
				if (getMappedStatement == null) {
					getMappedStatement = getPrivateGetter(BaseStatementHandler.class, "mappedStatement", MappedStatement.class);
				}
			}
		}
		return getMappedStatement.apply(statementHandler);
	}

	public StatementHandler getDelegate(RoutingStatementHandler statementHandler) {
		if (getDelegate == null) {
			synchronized (this) {
				if (getDelegate == null) {
					getDelegate = getPrivateGetter(RoutingStatementHandler.class, "delegate", StatementHandler.class);
				}
			}
		}
		return getDelegate.apply(statementHandler);
	}


}
