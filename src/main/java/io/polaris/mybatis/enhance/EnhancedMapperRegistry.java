/*
 * Stands in for MyBatis's mapper registry: lookups go straight to the wrapped registry, and each
 * mapper added passes through enhance after the wrapped registry has registered it. enhance gives
 * each non-default, non-static method carrying an AutoMapper annotation a statement whose SQL an
 * AutoMapperSqlSource builds on each call. It then rebuilds, through StatementBuilder, any
 * existing statement whose method has a dynamic key or result mapping annotation. The forcible
 * variants put statements over existing ones instead of adding them, so they can run again for a
 * type already known.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.lang.Types;
import io.polaris.core.reflect.Reflects;
import io.polaris.mybatis.annotation.AutoMapper;
import io.polaris.mybatis.annotation.DynamicResultMapping;
import io.polaris.mybatis.annotation.DynamicUseGeneratedKeys;
import io.polaris.mybatis.interceptor.StatementBuilder;
import io.polaris.mybatis.support.MapperHelperContext;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.binding.MapperProxyFactory;
import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.builder.SqlSourceBuilder;
import org.apache.ibatis.builder.annotation.ProviderContext;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;

/**
 * Wraps a configuration's registry. A mapper added through it is added to the wrapped registry as
 * MyBatis does; then each AutoMapper method gets a statement, and each method with a dynamic key or
 * result mapping annotation has that mapping applied to its statement.
 */
public class EnhancedMapperRegistry extends MapperRegistry {
    /**
     * Holds the mappers that count; the overridden lookups and getMapperProxyFactory all read it,
     * so the state inherited from the superclass goes unused by them.
     */
    private final MapperRegistry delegate;
    private final Configuration configuration;

    public EnhancedMapperRegistry(MapperRegistry delegate) {
        // The configuration comes from the wrapped registry's private config field, so statements
        // land in the configuration that registry belongs to.
        this(delegate, (Configuration) Reflects.getFieldValueQuietly(delegate, "config"));
    }

    private EnhancedMapperRegistry(MapperRegistry delegate, Configuration configuration) {
        super(configuration);
        this.delegate = delegate;
        this.configuration = configuration;
    }

    @Override
    public <T> T getMapper(Class<T> type, SqlSession sqlSession) {
        return delegate.getMapper(type, sqlSession);
    }

    @Override
    public <T> boolean hasMapper(Class<T> type) {
        return delegate.hasMapper(type);
    }

    @Override
    public Collection<Class<?>> getMappers() {
        return delegate.getMappers();
    }

    @Override
    public <T> void addMapper(Class<T> type) {
        // The wrapped registry goes first: it parses the mapper's own statements, and enhance then
        // finds them through hasStatement to apply the dynamic annotations.
        delegate.addMapper(type);
        enhance(type, Arrays.asList(type.getMethods()), false);
    }

    /**
     * Like addMapper, but a known type is not added again, and the statements of its AutoMapper
     * methods replace any that exist.
     */
    public void addMapperForcibly(Class<?> type) {
        // MyBatis's addMapper throws for a type it already knows, so the type is added only when
        // new; its statements are still rebuilt below.
        if (!delegate.hasMapper(type)) {
            delegate.addMapper(type);
        }
        enhance(type, Arrays.asList(type.getMethods()), true);
    }

    public void addMapperForcibly(Method method) {
        Class<?> type = method.getDeclaringClass();
        if (!delegate.hasMapper(type)) {
            delegate.addMapper(type);
        }
        enhance(type, Collections.singletonList(method), true);
    }

    @SuppressWarnings("unchecked")
    public <T> MapperProxyFactory<T> getMapperProxyFactory(Class<T> type) {
        // Reads the wrapped registry's private knownMappers map; if that read yields null, or the
        // type is absent from it, the result is null.
        Map<Class<?>, MapperProxyFactory<?>> knownMappers = (Map<Class<?>, MapperProxyFactory<?>>) Reflects.getFieldValueQuietly(delegate, "knownMappers");
        return knownMappers == null ? null : (MapperProxyFactory<T>) knownMappers.get(type);
    }

    private void enhance(Class<?> type, List<Method> methods, boolean forcibly) {
        ConfigurationHelper configurationHelper = ConfigurationHelper.of(configuration);
        for (Method method : methods) {
            // Default and static methods run their own bodies rather than a statement, and a
            // bridge method would repeat the id of the method it bridges.
            if (method.isDefault() || method.isBridge() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            // Same id scheme as MyBatis: an overloaded name yields one id, so overloads share one
            // statement.
            String statementId = type.getName() + "." + method.getName();
            AutoMapper autoMapper = EnhancedMapperAnnotations.getAutoMapper(configuration.getDatabaseId(), method);
            if (autoMapper != null) {
                MappedStatement ms = buildAutoMappedStatement(type, method, statementId, autoMapper);
                // addMappedStatement rejects an id already present, so the forcible path puts the
                // new statement over it instead.
                if (forcibly) {
                    configurationHelper.putMappedStatement(ms);
                } else {
                    configuration.addMappedStatement(ms);
                }
            }
            // Runs after the AutoMapper step so that a statement just built there also gets the
            // dynamic key or result mapping; hasStatement with false skips building pending
            // statements, and a method with no statement is left alone.
            if ((method.isAnnotationPresent(DynamicUseGeneratedKeys.class) || method.isAnnotationPresent(DynamicResultMapping.class))
                && configuration.hasStatement(statementId, false)) {
                MappedStatement ms = configuration.getMappedStatement(statementId, false);
                StatementBuilder statementBuilder = new StatementBuilder(ms);
                EnhancedAutoMapperMeta meta = EnhancedAutoMapperHelper.parseEnhancedAutoMapperMeta(method, type);
                // The statement is swapped only when applyTo reports that it changed something.
                if (meta.applyTo(statementBuilder, ms.getSqlCommandType())) {
                    configurationHelper.replaceMappedStatement(statementId, statementBuilder.build());
                }
            }
        }
    }

    private MappedStatement buildAutoMappedStatement(Class<?> type, Method method, String statementId, AutoMapper autoMapper) {
        SqlCommandType sqlCommandType = autoMapper.type().sqlCommandType();
        // Selects use the cache and don't flush it; other commands flush it and skip it. No key
        // generator is set here; a DynamicUseGeneratedKeys annotation can add one later in
        // enhance.
        boolean isSelect = sqlCommandType == SqlCommandType.SELECT;
        SqlSource sqlSource = new AutoMapperSqlSource(configuration, newProviderContext(type, method), autoMapper, getActualParamName(method));
        MappedStatement.Builder builder = new MappedStatement.Builder(configuration, statementId, sqlSource, sqlCommandType)
            .resource(type.getName().replace('.', '/') + ".java (best guess)")
            .keyGenerator(NoKeyGenerator.INSTANCE)
            .flushCacheRequired(!isSelect)
            .useCache(isSelect);
        // Only selects get a result map; its type comes from getResultType and its id follows
        // MyBatis's -Inline naming.
        if (isSelect) {
            // No mappings: MyBatis maps the columns to the result type by their names.
            ResultMap resultMap = new ResultMap.Builder(configuration, statementId + "-Inline", getResultType(method), new ArrayList<>(), null).build();
            builder.resultMaps(Collections.singletonList(resultMap));
        }
        return builder.build();
    }

    private ProviderContext newProviderContext(Class<?> type, Method method) {
        try {
            // ProviderContext's constructor isn't public, so it is reached by reflection; any
            // reflective failure becomes an IllegalStateException.
            Constructor<ProviderContext> constructor = ProviderContext.class.getDeclaredConstructor(Class.class, Method.class, String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(type, method, configuration.getDatabaseId());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A collection's element type, an array's component type, else the return type, primitives boxed.
     */
    private static Class<?> getResultType(Method method) {
        Class<?> type = method.getReturnType();
        Type genericType = method.getGenericReturnType();
        // For List<User> the element User is taken; for int[] the component int, later boxed to
        // Integer; a raw List has no type argument and stays List; a plain long becomes Long.
        if (type.isArray()) {
            type = type.getComponentType();
        } else if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
            type = Types.getClass(((ParameterizedType) genericType).getActualTypeArguments()[0]);
        }
        // wrap() boxes a primitive and leaves reference types as they are; void becomes Void.
        return MethodType.methodType(type).wrap().returnType();
    }

    /**
     * The name under which a single parameter is bound, as EnhancedParamNameResolver names it.
     */
    private static String getActualParamName(Method method) {
        // With a special first parameter the second one's name is used; null when every parameter
        // is special or there are none.
        Class<?>[] paramTypes = method.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++) {
            if (!EnhancedParamNameResolver.isSpecialParameter(paramTypes[i])) {
                return EnhancedParamNameResolver.getActualParamName(method, i);
            }
        }
        return null;
    }

    /**
     * Builds the SQL of an AutoMapper method on each call, from the arguments and the method.
     */
    private static class AutoMapperSqlSource implements SqlSource {
        /**
         * Turns the generated SQL's #{...} placeholders into parameter mappings on every call,
         * since the SQL text can differ per call.
         */
        private final SqlSourceBuilder sqlSourceBuilder;
        private final ProviderContext providerContext;
        private final AutoMapper autoMapper;
        private final String paramName;

        AutoMapperSqlSource(Configuration configuration, ProviderContext providerContext, AutoMapper autoMapper, String paramName) {
            this.sqlSourceBuilder = new SqlSourceBuilder(configuration);
            this.providerContext = providerContext;
            this.autoMapper = autoMapper;
            this.paramName = paramName;
        }

        @Override
        @SuppressWarnings("unchecked")
        public BoundSql getBoundSql(Object parameterObject) {
            // A ParamMap already holds the arguments under their names, so it serves as the
            // bindings as it is.
            boolean isMap = parameterObject instanceof MapperMethod.ParamMap;
            try {
                // A single parameter is bound under its name in a map whose entries, the values
                // bound by the SQL function among them, reach the BoundSql as additional parameters.
                // A single Map argument also lends its entries, which may be the binding keys.
                Map<String, Object> bindings = isMap ? (Map<String, Object>) parameterObject : MapperHelperContext.bindAdditionalParameters(parameterObject);
                if (!isMap && parameterObject instanceof Map) {
                    bindings.putAll((Map<String, Object>) parameterObject);
                }
                // Example: a single User argument whose name resolves to user is put as user
                // mapped to that User, next to the bound values and any map entries.
                if (!isMap && paramName != null) {
                    bindings.put(paramName, parameterObject);
                }
                // The SQL function sees the bindings and the provider context, which carries the
                // mapper type and method.
                String sql = autoMapper.type().sqlFunction().apply(bindings, providerContext);
                // The argument's runtime class drives the placeholders' type lookup; a null
                // argument has none, so Object is used.
                Class<?> parameterType = parameterObject == null ? Object.class : parameterObject.getClass();
                // Parsed anew on each call, then bound to the original argument rather than to the
                // bindings map.
                BoundSql boundSql = sqlSourceBuilder.parse(sql, parameterType, bindings).getBoundSql(parameterObject);
                MapperHelperContext.enhanceBoundSql(boundSql);
                return boundSql;
            } finally {
                // Cleared in finally so a failing SQL function or parse leaves nothing bound for a
                // later call; the ParamMap path bound nothing and so clears nothing.
                if (!isMap) {
                    MapperHelperContext.clearAdditionalParameters();
                }
            }
        }
    }
}
