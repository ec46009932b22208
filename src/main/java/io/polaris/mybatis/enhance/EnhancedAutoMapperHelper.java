/*
 * Works out, for each mapper method, which entity class a MyBatis SQL provider operates on. From
 * that entity's table metadata it builds generated-key and result-mapping metadata, resolves
 * parameter binding keys, and decides whether logically deleted rows are included. The
 * parseEnhancedAutoMapperMeta overloads resolve an entity class first and pass it to the two
 * annotation parsers, which fill one shared builder. Three static concurrent maps, shared by every
 * caller, cache the entity classes, binding key definitions and logic-delete flags. The
 * registration methods overwrite whatever a lookup already cached, including a cached "no entity"
 * result.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.collection.Lists;
import io.polaris.core.jdbc.ColumnMeta;
import io.polaris.core.jdbc.TableMeta;
import io.polaris.core.jdbc.TableMetaKit;
import io.polaris.core.jdbc.sql.BindingKeyModel;
import io.polaris.core.lang.JavaType;
import io.polaris.core.lang.Types;
import io.polaris.core.string.Strings;
import io.polaris.core.tuple.Ref;
import io.polaris.core.tuple.Tuple2;
import io.polaris.mybatis.annotation.AutoMapper;
import io.polaris.mybatis.annotation.DynamicResultMapping;
import io.polaris.mybatis.annotation.DynamicUseGeneratedKeys;
import io.polaris.mybatis.annotation.MapperEntity;
import io.polaris.mybatis.annotation.WithLogicDeleted;
import io.polaris.mybatis.consts.MappingPropKeys;
import io.polaris.mybatis.mapper.EntityMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Data;
import org.apache.ibatis.builder.annotation.ProviderContext;
import org.apache.ibatis.mapping.ResultFlag;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

public class EnhancedAutoMapperHelper {
    /**
     * Values are wrapped in Ref because ConcurrentHashMap rejects null values, and a lookup that
     * finds no entity still has to be cached so the annotation scan is not repeated.
     */
    private final static Map<MapperKey, Ref<Class<?>>> ENTITY_CLASS_MAP = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getBindingKeyDefinition or explicitly by registerBindingKeyDefinition, one
     * definition per method.
     */
    private final static Map<Method, BindingKeyDefinition> METHOD_BINDING_KEY_MAP = new ConcurrentHashMap<>();

    /**
     * Keyed by method and mapper type only, without a database id, because
     * innerGetWithLogicDeleted never looks at the database id.
     */
    private final static Map<Tuple2<Method, Class<?>>, Boolean> LOGIC_DELETED_MAP = new ConcurrentHashMap<>();

    /**
     * The lookup here keys on the context's database id and may yield null. In that case each
     * parser falls back to getEntityClassOrThrows(method, mapperClass), which uses an empty
     * database id instead.
     */
    public static EnhancedAutoMapperMeta parseEnhancedAutoMapperMeta(ProviderContext context) {
        return parseEnhancedAutoMapperMeta(context, EnhancedAutoMapperHelper.getEntityClassOrNull(context));
    }

    public static EnhancedAutoMapperMeta parseEnhancedAutoMapperMeta(ProviderContext context, Class<?> declaredEntityClass) {
        return parseEnhancedAutoMapperMeta(context.getMapperMethod(), context.getMapperType(), declaredEntityClass);
    }

    /**
     * Resolves the entity under an empty database id, the same key the two-argument register and
     * getter overloads use.
     */
    public static EnhancedAutoMapperMeta parseEnhancedAutoMapperMeta(Method method,  Class<?> mapperClass) {
        return parseEnhancedAutoMapperMeta(method, mapperClass, EnhancedAutoMapperHelper.getEntityClassOrNull(method, mapperClass));
    }
    /**
     * Either annotation may be absent, and a missing one leaves its fields on the builder
     * untouched. Both parsers see the same declaredEntityClass, but each can override it with its
     * own entity attribute.
     */
    public static EnhancedAutoMapperMeta parseEnhancedAutoMapperMeta(Method method, Class<?> mapperClass, Class<?> declaredEntityClass) {
        EnhancedAutoMapperMeta.Builder metaBuilder = EnhancedAutoMapperMeta.builder();

        DynamicUseGeneratedKeys dynamicUseGeneratedKeys = method.getAnnotation(DynamicUseGeneratedKeys.class);
        EnhancedAutoMapperHelper.parseDynamicUseGeneratedKeys(metaBuilder, dynamicUseGeneratedKeys, method, mapperClass, declaredEntityClass);

        DynamicResultMapping dynamicResultMapping = method.getAnnotation(DynamicResultMapping.class);
        EnhancedAutoMapperHelper.parseDynamicResultMapping(metaBuilder, dynamicResultMapping, method, mapperClass, declaredEntityClass);

        return metaBuilder.build();
    }

    public static void parseDynamicUseGeneratedKeys(EnhancedAutoMapperMeta.Builder metaBuilder, DynamicUseGeneratedKeys dynamicUseGeneratedKeys, Method method, Class<?> mapperClass, Class<?> declaredEntityClass) {
        if (dynamicUseGeneratedKeys == null) return;

        // The annotation's value is passed through unchanged as the prefix for the generated-key
        // columns.
        String autoColumnPrefix = dynamicUseGeneratedKeys.value();
        List<ColumnMeta> autoColumns = null;

        Class<?> entityClass = dynamicUseGeneratedKeys.entity();
        // Object or void in the annotation means no entity was given there. The declared class is
        // used next, and the throwing lookup comes last, raising IllegalStateException if nothing
        // resolves.
        if (entityClass == Object.class || entityClass == void.class) {
            if (declaredEntityClass == null || declaredEntityClass == Object.class || declaredEntityClass == void.class) {
                entityClass = EnhancedAutoMapperHelper.getEntityClassOrThrows(method, mapperClass);
            } else {
                entityClass = declaredEntityClass;
            }
        }

        TableMeta tableMeta = TableMetaKit.instance().get(entityClass);
        // Keeps only primary-key columns whose value is produced by the database or by SQL:
        // auto-increment, a sequence name, or id SQL. For example, with id (primary key,
        // auto-increment) and code (primary key, no generation), only id is kept.
        autoColumns = tableMeta.getColumns().values().stream()
            .filter(columnMeta -> columnMeta.isPrimaryKey() &&
                (columnMeta.isAutoIncrement() || Strings.isNotBlank(columnMeta.getSeqName()) || Strings.isNotBlank(columnMeta.getIdSql()))
            ).collect(Collectors.toList());

        // An empty list becomes null, so callers see "no generated keys" as absence rather than as
        // an empty list.
        if (autoColumns.isEmpty()) {
            autoColumns = null;
        }

        metaBuilder
            .autoColumnPrefix(autoColumnPrefix)
            .autoColumns(autoColumns);
    }

    public static void parseDynamicResultMapping(EnhancedAutoMapperMeta.Builder metaBuilder, DynamicResultMapping dynamicResultMapping, Method method,
                                                 Class<?> mapperClass, Class<?> declaredEntityClass) {

        if (dynamicResultMapping == null) return;

        Class<?> resultJavaType = dynamicResultMapping.entity();
        // The same fallback order as for generated keys: annotation entity, then declared class,
        // then the throwing lookup.
        if (resultJavaType == Object.class || resultJavaType == void.class) {
            if (declaredEntityClass == null || declaredEntityClass == Object.class || declaredEntityClass == void.class) {
                resultJavaType = EnhancedAutoMapperHelper.getEntityClassOrThrows(method, mapperClass);
            } else {
                resultJavaType = declaredEntityClass;
            }
        }

        // When true, the result column label is the database column name; otherwise it is the Java
        // field name.
        boolean useColumnName = dynamicResultMapping.useColumnName();

        String columnPrefix = dynamicResultMapping.columnPrefix();
        TableMeta tableMeta = TableMetaKit.instance().get(resultJavaType);

        List<EnhancedAutoMapperMeta.ResultMappingMeta> resultMappings = new ArrayList<>();
        List<ColumnMeta> idCols = new ArrayList<>();
        for (ColumnMeta col : tableMeta.getColumns().values()) {
            // Only columns that carry properties checked by RESULT_MAPPING_KEYS_FILTER get an
            // explicit mapping here. Plain primary keys are collected separately below.
            boolean match = col.hasProperties(MappingPropKeys.RESULT_MAPPING_KEYS_FILTER);
            if (match) {
                // An unknown typeHandler class or a jdbcType that is not a JdbcType constant name
                // fails with an exception that names the column.
                try {
                    EnhancedAutoMapperMeta.ResultMappingMeta.Builder resultMappingMeta = EnhancedAutoMapperMeta.ResultMappingMeta.builder();

                    String typeHandler = col.getProp(MappingPropKeys.TYPE_HANDLER);
                    if (Strings.isNotBlank(typeHandler)) {
                        Class<?> clazz = Class.forName(typeHandler);
                        // A class that loads but does not implement TypeHandler is skipped without
                        // error, and no handler is set.
                        if (TypeHandler.class.isAssignableFrom(clazz)) {
                            resultMappingMeta.typeHandlerClass((Class<? extends TypeHandler<?>>) clazz);
                        }
                    }

                    String jdbcType = col.getProp(MappingPropKeys.JDBC_TYPE);
                    if (Strings.isNotBlank(jdbcType)) {
                        // JdbcType.valueOf needs the exact enum constant name, such as "VARCHAR";
                        // any other spelling throws and is wrapped below.
                        resultMappingMeta.jdbcType(JdbcType.valueOf(jdbcType));
                    }

                    resultMappingMeta.property(col.getFieldName());
                    resultMappingMeta.column(useColumnName ? col.getColumnName() : col.getFieldName()
                    );
                    resultMappingMeta.javaType(col.getFieldType());
                    // A blank or whitespace-only prefix becomes null, so no prefix is applied.
                    resultMappingMeta.columnPrefix(Strings.trimToNull(columnPrefix));

                    if (col.isPrimaryKey()) {
                        resultMappingMeta.flags(Lists.asList(ResultFlag.ID));
                    }

                    resultMappings.add(resultMappingMeta.build());
                } catch (Exception e) {
                    // Every failure in building this column's mapping, including
                    // ClassNotFoundException, is rethrown with the field name so the faulty column
                    // can be found.
                    throw new IllegalStateException("列映射属性无效：`" + col.getFieldName() + "`", e);
                }
            } else if (col.isPrimaryKey()) {
                // Primary keys without mapping properties are remembered and get a mapping only if
                // some other column got an explicit one.
                idCols.add(col);
            }
        }
        // Example: an entity with id (primary key, no properties) and status (a typeHandler
        // property) yields [status, id flagged ID]. An entity whose columns all lack properties
        // yields null, and its id columns are dropped.
        if (resultMappings.isEmpty()) {
            resultMappings = null;
        } else if (!idCols.isEmpty()) {
            // These mappings are appended after the explicit ones and carry no type handler or
            // JDBC type.
            for (ColumnMeta col : idCols) {
                EnhancedAutoMapperMeta.ResultMappingMeta.Builder resultMappingMeta = EnhancedAutoMapperMeta.ResultMappingMeta.builder();

                resultMappingMeta.property(col.getFieldName());
                resultMappingMeta.column(useColumnName ? col.getColumnName() : col.getFieldName()
                );
                resultMappingMeta.javaType(col.getFieldType());
                resultMappingMeta.columnPrefix(Strings.trimToNull(columnPrefix));

                if (col.isPrimaryKey()) {
                    resultMappingMeta.flags(Lists.asList(ResultFlag.ID));
                }

                resultMappings.add(resultMappingMeta.build());
            }
        }
        // The result Java type is set even when resultMappings is null.
        metaBuilder
            .resultMappings(resultMappings)
            .resultJavaType(resultJavaType)
        ;
    }

    public static Class<?> registerEntityClass(ProviderContext context, Class<?> entityClass) {
        // Replaces any cached entry. It returns the previously cached class, which is null if an
        // earlier lookup found none, or the new class when nothing was cached.
        Ref<Class<?>> old = ENTITY_CLASS_MAP.put(new MapperKey(context), Ref.of(entityClass));
        return old != null ? old.get() : entityClass;
    }

    public static Class<?> registerEntityClass(Method mapperMethod, Class<?> mapperType, Class<?> entityClass) {
        // Uses an empty database id, so it matches getEntityClassOrThrows and getEntityClassOrNull
        // called without one.
        Ref<Class<?>> old = ENTITY_CLASS_MAP.put(new MapperKey(mapperMethod, mapperType, ""), Ref.of(entityClass));
        return old != null ? old.get() : entityClass;
    }

    public static Class<?> registerEntityClass(Method mapperMethod, Class<?> mapperType, String databaseId, Class<?> entityClass) {
        // The database id is trimmed to empty by MapperKey, so null, "" and blanks all share a
        // key.
        Ref<Class<?>> old = ENTITY_CLASS_MAP.put(new MapperKey(mapperMethod, mapperType, databaseId), Ref.of(entityClass));
        return old != null ? old.get() : entityClass;
    }

    public static Class<?> getEntityClassOrThrows(ProviderContext context) {
        // computeIfAbsent caches the resolution result even when it is null. Later calls then
        // throw straight from the cache without scanning the annotations again.
        Ref<Class<?>> ref = ENTITY_CLASS_MAP.computeIfAbsent(new MapperKey(context), k -> Ref.of(innerGetEntityClass(context)));
        Class<?> entityClass = ref.get();
        if (entityClass != null) {
            return entityClass;
        }
        throw new IllegalStateException("未知实体类型！");
    }

    @Nullable
    public static Class<?> getEntityClassOrNull(ProviderContext context) {
        // Shares the cache with getEntityClassOrThrows, so whichever call comes first fixes the
        // cached answer for this key.
        Ref<Class<?>> ref = ENTITY_CLASS_MAP.computeIfAbsent(new MapperKey(context), k -> Ref.of(innerGetEntityClass(context)));
        return ref.get();
    }

    public static Class<?> getEntityClassOrThrows(Method mapperMethod, Class<?> mapperType) {
        return getEntityClassOrThrows(mapperMethod, mapperType, "");
    }

    public static Class<?> getEntityClassOrThrows(Method mapperMethod, Class<?> mapperType, String databaseId) {
        // Same caching as the context overload, but the key is built from the explicit method,
        // mapper type and database id.
        Ref<Class<?>> ref = ENTITY_CLASS_MAP.computeIfAbsent(new MapperKey(mapperMethod, mapperType, databaseId), k -> Ref.of(innerGetEntityClass(mapperMethod, mapperType, databaseId)));
        Class<?> entityClass = ref.get();
        if (entityClass != null) {
            return entityClass;
        }
        throw new IllegalStateException("未知实体类型！");
    }

    @Nullable
    public static Class<?> getEntityClassOrNull(Method mapperMethod, Class<?> mapperType) {
        return getEntityClassOrNull(mapperMethod, mapperType, "");
    }

    @Nullable
    public static Class<?> getEntityClassOrNull(Method mapperMethod, Class<?> mapperType, String databaseId) {
        Ref<Class<?>> ref = ENTITY_CLASS_MAP.computeIfAbsent(new MapperKey(mapperMethod, mapperType, databaseId), k -> Ref.of(innerGetEntityClass(mapperMethod, mapperType, databaseId)));
        return ref.get();
    }

    @Nullable
    private static Class<?> innerGetEntityClass(ProviderContext context) {
        return innerGetEntityClass(context.getMapperMethod(), context.getMapperType(), context.getDatabaseId());
    }

    @Nullable
    private static Class<?> innerGetEntityClass(Method mapperMethod, Class<?> mapperType, String databaseId) {
        Class<?> entityClass = null;
        // AutoMapper is looked up with the database id, so the same method can name different
        // entities for different databases.
        AutoMapper annotation = EnhancedMapperAnnotations.getAutoMapper(databaseId, mapperMethod);
        if (annotation != null) {
            entityClass = annotation.entity();
            if (entityClass != null && entityClass != Object.class && entityClass != void.class) {
                return entityClass;
            }
        }

        // The precedence, from first to last, is AutoMapper, MapperEntity on the method, on the
        // mapper type, on the method's declaring interface, and finally the EntityMapper type
        // argument. A null, Object or void entity at any step passes on to the next.
        MapperEntity declared = mapperMethod.getAnnotation(MapperEntity.class);
        if (declared != null) {
            entityClass = declared.entity();
            if (entityClass != null && entityClass != Object.class && entityClass != void.class) {
                return entityClass;
            }
        }
        declared = mapperType.getAnnotation(MapperEntity.class);
        if (declared != null) {
            entityClass = declared.entity();
            if (entityClass != null && entityClass != Object.class && entityClass != void.class) {
                return entityClass;
            }
        }

        Class<?> declaringClass = mapperMethod.getDeclaringClass();
        // An inherited method is declared on a parent interface; its annotation is checked only
        // after the concrete mapper type's.
        if (declaringClass != mapperType) {
            declared = declaringClass.getAnnotation(MapperEntity.class);
            if (declared != null) {
                entityClass = declared.entity();
                if (entityClass != null && entityClass != Object.class && entityClass != void.class) {
                    return entityClass;
                }
            }
        }

        if (EntityMapper.class.isAssignableFrom(mapperType)) {
            // Reads the type argument given to EntityMapper. For example, a mapper extending
            // EntityMapper<User> resolves to User; an unresolved type variable falls through to
            // null.
            Type actualType = JavaType.of(mapperType).getActualType(EntityMapper.class, 0);
            entityClass = Types.getClass(actualType);
            if (entityClass != null && entityClass != Object.class && entityClass != void.class) {
                return entityClass;
            }
        }


        return null;
    }

    @Nonnull
    public static BindingKeyDefinition getBindingKeyDefinition(@Nonnull ProviderContext context) {
        return getBindingKeyDefinition(context.getMapperMethod());
    }

    @Nonnull
    public static BindingKeyDefinition getBindingKeyDefinition(@Nonnull Method method) {
        // The parameter-name resolution runs once per method, and later calls get the cached
        // definition.
        return METHOD_BINDING_KEY_MAP.computeIfAbsent(method, EnhancedParamNameResolver::resolve);
    }

    @Nullable
    public static BindingKeyDefinition registerBindingKeyDefinition(@Nonnull Method method, @Nonnull BindingKeyDefinition bindingKeyDefinition) {
        // Overwrites any cached or previously registered definition and returns the old one, or
        // null if none existed.
        return METHOD_BINDING_KEY_MAP.put(method, bindingKeyDefinition);
    }

    public static boolean withLogicDeleted(Map<String, Object> bindings, ProviderContext context, BindingKeyModel bindingKeyModel) {
        // A Boolean bound under the model's logic-delete key takes priority. A missing key, a
        // non-Boolean value or any exception falls back to the annotation-based default.
        try {
            String key = bindingKeyModel.withLogicDeleted();
            if (bindings.containsKey(key)) {
                Object value = bindings.get(key);
                if (value instanceof Boolean) {
                    return (Boolean) value;
                }
            }
        } catch (Exception ignored) {
        }

        return withLogicDeleted(context);
    }

    public static boolean withLogicDeleted(ProviderContext context) {
        Method mapperMethod = context.getMapperMethod();
        Class<?> mapperType = context.getMapperType();
        // The annotation result is computed once per method and mapper type pair and then served
        // from the cache.
        return LOGIC_DELETED_MAP.computeIfAbsent(Tuple2.of(mapperMethod, mapperType), k -> innerGetWithLogicDeleted(mapperMethod, mapperType));
    }

    private static boolean innerGetWithLogicDeleted(Method mapperMethod, Class<?> mapperType) {
        // The method annotation wins, then the mapper type, then the declaring interface; with
        // none present, logically deleted rows are excluded, so the result is false.
        WithLogicDeleted declared = mapperMethod.getAnnotation(WithLogicDeleted.class);
        if (declared != null) {
            return declared.value();
        }
        declared = mapperType.getAnnotation(WithLogicDeleted.class);
        if (declared != null) {
            return declared.value();
        }
        Class<?> declaringClass = mapperMethod.getDeclaringClass();
        if (declaringClass != mapperType) {
            declared = declaringClass.getAnnotation(WithLogicDeleted.class);
            if (declared != null) {
                return declared.value();
            }
        }

        return false;
    }

    @Data
    public static class MapperKey {
        private final Method mapperMethod;
        private final Class<?> mapperType;
        private final String databaseId;

        public MapperKey(Method mapperMethod, Class<?> mapperType, String databaseId) {
            this.mapperMethod = mapperMethod;
            this.mapperType = mapperType;
            this.databaseId = Strings.trimToEmpty(databaseId);
        }

        public MapperKey(ProviderContext context) {
            this(context.getMapperMethod(), context.getMapperType(), context.getDatabaseId());
        }
    }
}
