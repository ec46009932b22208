/*
 * Works out which parameter names of a mapper method may bind each MapperParam role, such as
 * entity, where, order-by and the column include/exclude lists. Candidate names are first built
 * per regular parameter, following MyBatis naming: an @Param value or the reflected name, plus the
 * positional index and "paramN". RowBounds and ResultHandler parameters are left out. Method-level
 * @MapperParam values are applied next, and then each parameter-level role annotation merges that
 * parameter's candidate names into the role. The default key of the role is dropped at every
 * merge. The resulting BindingKeyDefinition holds, per role, either an array of keys or whatever
 * the method-level step left.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.string.Strings;
import io.polaris.mybatis.annotation.MapperParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.reflection.ParamNameUtil;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * A helper to resolve the binding keys of a mapper method from its parameter names and annotations.
 */
public class EnhancedParamNameResolver {

    /**
     * Method-level keys must be set before parameter annotations are merged, since each merge
     * reads the current value for its role through the getter.
     */
    public static BindingKeyDefinition resolve(Method method) {
        BindingKeyDefinition bindingKeyDefinition = new BindingKeyDefinition();
        boolean hasParamAnnotation = false;
        final Class<?>[] paramTypes = method.getParameterTypes();
        final Annotation[][] paramAnnotations = method.getParameterAnnotations();
        // Keyed by the real parameter index in ascending order; its size counts only regular
        // parameters, so positional names skip special ones. For (RowBounds rb, @Param("id") Long
        // id) the second parameter gets {"id", "param1"}.
        final SortedMap<Integer, String[]> possibleNames = new TreeMap<>();
        int paramCount = paramAnnotations.length;
        // get names from @Param annotations
        for (int paramIndex = 0; paramIndex < paramCount; paramIndex++) {
            // Special parameters get no names and are never bound to a role.
            if (isSpecialParameter(paramTypes[paramIndex])) {
                // skip special parameters
                continue;
            }
            String[] names = null;
            for (Annotation x : paramAnnotations[paramIndex]) {
                if (x instanceof Param) {
                    hasParamAnnotation = true;
                    String specName = ((Param) x).value();
                    // The generic name is numbered from the count of regular parameters seen so
                    // far, starting at param1.
                    String genericParamName = "param" + (1 + possibleNames.size());
                    // @Param("param1") on the first regular parameter would otherwise list the
                    // same key twice.
                    if (genericParamName.equals(specName)) {
                        names = new String[]{specName};
                    } else {
                        names = new String[]{specName, genericParamName};
                    }
                    // Only the first @Param on a parameter is considered.
                    break;
                }
            }
            if (names == null) {
                // @Param was not specified.
                String actualParamName = getActualParamName(method, paramIndex);
                String indexParamName = String.valueOf(possibleNames.size());
                String genericParamName = "param" + (1 + possibleNames.size());
                // The index or generic name is left out when it equals the reflected name, to
                // avoid duplicates. Otherwise three names result, e.g. a second regular parameter
                // named user gives {"user", "1", "param2"}.
                if (indexParamName.equals(actualParamName)) {
                    names = new String[]{actualParamName, genericParamName};
                } else if (genericParamName.equals(actualParamName)) {
                    names = new String[]{actualParamName, indexParamName};
                } else {
                    names = new String[]{actualParamName, indexParamName, genericParamName};
                }
            }
            possibleNames.put(paramIndex, names);
        }
        // Must run before the parameter loop below, which merges onto these method-level keys.
        resolveMethodAnnotation(bindingKeyDefinition, method);
        int realCount = possibleNames.size();
        // handle names
        if (realCount > 0) {
            // A lone parameter without @Param binds roles by its reflected name only, not by "0"
            // or "param1". For find(@MapperParam.Where Map m) the where keys start with {"m"}.
            if (realCount == 1 && !hasParamAnnotation) {
                Integer paramIndex = possibleNames.firstKey();
                String actualParamName = possibleNames.get(paramIndex)[0];
                for (Annotation annotation : paramAnnotations[paramIndex]) {
                    resolveParamAnnotation(bindingKeyDefinition, new String[]{actualParamName}, annotation);
                }
            } else {
                // to support @MapperParam annotation
                for (Integer paramIndex : possibleNames.keySet()) {
                    // Every annotation on the parameter is passed through; ones that are not role
                    // annotations are ignored by resolveParamAnnotation. When two parameters carry
                    // the same role, the later parameter's names end up ahead of the earlier ones.
                    for (Annotation annotation : paramAnnotations[paramIndex]) {
                        String[] names = possibleNames.get(paramIndex);
                        resolveParamAnnotation(bindingKeyDefinition, names, annotation);
                    }
                }
            }
        }
        return bindingKeyDefinition;
    }

    private static void resolveMethodAnnotation(BindingKeyDefinition bindingKeyDefinition, Method method) {
        MapperParam mapperParam = method.getAnnotation(MapperParam.class);
        if (mapperParam != null) {
            String entity = mapperParam.entity();
            if (Strings.isNotBlank(entity) && !"_e".equals(entity)) {
                bindingKeyDefinition.setEntity(new String[]{entity});
            }
            String where = mapperParam.where();
            if (Strings.isNotBlank(where) && !"_w".equals(where)) {
                bindingKeyDefinition.setWhere(new String[]{where});
            }
            String orderBy = mapperParam.orderBy();
            if (Strings.isNotBlank(orderBy) && !"_o".equals(orderBy)) {
                bindingKeyDefinition.setOrderBy(new String[]{orderBy});
            }
            String includeEmptyColumns = mapperParam.includeEmptyColumns();
            if (Strings.isNotBlank(includeEmptyColumns) && !"_iec".equals(includeEmptyColumns)) {
                bindingKeyDefinition.setIncludeEmptyColumns(new String[]{includeEmptyColumns});
            }
            String includeAllEmpty = mapperParam.includeAllEmpty();
            if (Strings.isNotBlank(includeAllEmpty) && !"_ie".equals(includeAllEmpty)) {
                bindingKeyDefinition.setIncludeAllEmpty(new String[]{includeAllEmpty});
            }
            String includeColumns = mapperParam.includeColumns();
            if (Strings.isNotBlank(includeColumns) && !"_ic".equals(includeColumns)) {
                bindingKeyDefinition.setIncludeColumns(new String[]{includeColumns});
            }
            String excludeColumns = mapperParam.excludeColumns();
            if (Strings.isNotBlank(excludeColumns) && !"_xc".equals(excludeColumns)) {
                bindingKeyDefinition.setExcludeColumns(new String[]{excludeColumns});
            }
            String sql = mapperParam.sql();
            if (Strings.isNotBlank(sql) && !"_sql".equals(sql)) {
                bindingKeyDefinition.setSql(new String[]{sql});
            }
            String whereIncludeEmptyColumns = mapperParam.whereIncludeEmptyColumns();
            if (Strings.isNotBlank(whereIncludeEmptyColumns) && !"_w_iec".equals(whereIncludeEmptyColumns)) {
                bindingKeyDefinition.setWhereIncludeEmptyColumns(new String[]{whereIncludeEmptyColumns});
            }
            String whereIncludeAllEmpty = mapperParam.whereIncludeAllEmpty();
            if (Strings.isNotBlank(whereIncludeAllEmpty) && !"_w_ie".equals(whereIncludeAllEmpty)) {
                bindingKeyDefinition.setWhereIncludeAllEmpty(new String[]{whereIncludeAllEmpty});
            }
            String whereIncludeColumns = mapperParam.whereIncludeColumns();
            if (Strings.isNotBlank(whereIncludeColumns) && !"_w_ic".equals(whereIncludeColumns)) {
                bindingKeyDefinition.setWhereIncludeColumns(new String[]{whereIncludeColumns});
            }
            String whereExcludeColumns = mapperParam.whereExcludeColumns();
            if (Strings.isNotBlank(whereExcludeColumns) && !"_w_xc".equals(whereExcludeColumns)) {
                bindingKeyDefinition.setWhereExcludeColumns(new String[]{whereExcludeColumns});
            }
            String withLogicDeleted = mapperParam.withLogicDeleted();
            if (Strings.isNotBlank(withLogicDeleted) && !"_w_ld".equals(withLogicDeleted)) {
                bindingKeyDefinition.setWithLogicDeleted(new String[]{withLogicDeleted});
            }
        }
    }

    /**
     * Dispatches on the first matching role annotation type, each paired with the same default key
     * used at method level. Annotations of any other type change nothing.
     */
    private static void resolveParamAnnotation(BindingKeyDefinition bindingKeyDefinition, String[] paramKeys, Annotation annotation) {
        if (annotation instanceof MapperParam.Entity) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getEntity(),
                    bindingKeyDefinition::setEntity, "_e");
            return;
        }
        if (annotation instanceof MapperParam.Where) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getWhere(),
                    bindingKeyDefinition::setWhere, "_w");
            return;
        }
        if (annotation instanceof MapperParam.OrderBy) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getOrderBy(),
                    bindingKeyDefinition::setOrderBy, "_o");
            return;
        }
        if (annotation instanceof MapperParam.IncludeEmptyColumns) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getIncludeEmptyColumns(),
                    bindingKeyDefinition::setIncludeEmptyColumns, "_iec");
            return;
        }
        if (annotation instanceof MapperParam.IncludeAllEmpty) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getIncludeAllEmpty(),
                    bindingKeyDefinition::setIncludeAllEmpty, "_ie");
            return;
        }
        if (annotation instanceof MapperParam.IncludeColumns) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getIncludeColumns(),
                    bindingKeyDefinition::setIncludeColumns, "_ic");
            return;
        }
        if (annotation instanceof MapperParam.ExcludeColumns) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getExcludeColumns(),
                    bindingKeyDefinition::setExcludeColumns, "_xc");
            return;
        }
        if (annotation instanceof MapperParam.Sql) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getSql(),
                    bindingKeyDefinition::setSql, "_sql");
            return;
        }
        if (annotation instanceof MapperParam.WhereIncludeEmptyColumns) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getWhereIncludeEmptyColumns(),
                    bindingKeyDefinition::setWhereIncludeEmptyColumns, "_w_iec");
            return;
        }
        if (annotation instanceof MapperParam.WhereIncludeAllEmpty) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getWhereIncludeAllEmpty(),
                    bindingKeyDefinition::setWhereIncludeAllEmpty, "_w_ie");
            return;
        }
        if (annotation instanceof MapperParam.WhereIncludeColumns) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getWhereIncludeColumns(),
                    bindingKeyDefinition::setWhereIncludeColumns, "_w_ic");
            return;
        }
        if (annotation instanceof MapperParam.WhereExcludeColumns) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getWhereExcludeColumns(),
                    bindingKeyDefinition::setWhereExcludeColumns, "_w_xc");
            return;
        }
        if (annotation instanceof MapperParam.WithLogicDeleted) {
            mergeBindingKeyDefinition(paramKeys, bindingKeyDefinition.getWithLogicDeleted(),
                    bindingKeyDefinition::setWithLogicDeleted, "_w_ld");
            return;
        }
    }

    /**
     * Parameter keys come first, then existing keys; the LinkedHashSet keeps that order and drops
     * duplicates. For paramKeys {"q","1","param2"}, existing {"cond"} and default "_w" the result
     * is {"q","1","param2","cond"}. When only the default key remains, the role is set to null.
     */
    private static void mergeBindingKeyDefinition(String[] paramKeys, String[] methodKeys, Consumer<String[]> setter, String defaultKey) {
        Set<String> set = new LinkedHashSet<>(Arrays.asList(paramKeys));
        if (methodKeys != null) {
            set.addAll(Arrays.asList(methodKeys));
        }
        set.remove(defaultKey);
        if (set.isEmpty()) {
            setter.accept(null);
        } else {
            setter.accept(set.toArray(new String[0]));
        }
    }

    /**
     * The index is the real parameter position, including special parameters, matching the full
     * list of names from ParamNameUtil.
     */
    static String getActualParamName(Method method, int paramIndex) {
        return ParamNameUtil.getParamNames(method).get(paramIndex);
    }

    /**
     * Subtypes count too, so any RowBounds or ResultHandler implementation is skipped.
     */
    static boolean isSpecialParameter(Class<?> clazz) {
        return RowBounds.class.isAssignableFrom(clazz) || ResultHandler.class.isAssignableFrom(clazz);
    }
}
