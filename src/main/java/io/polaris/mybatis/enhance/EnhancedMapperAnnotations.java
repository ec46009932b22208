/*
 * Finds, among a mapper method's statement annotations, the single one meant for a target database
 * id, falling back to the one whose database id is empty. The wrapper path takes a set of
 * annotation types, reads each id and command type through the built-in getters of
 * AnnotationWrapper, and keys ids as they are. The generic path takes one annotation type plus a
 * caller getter, and trims ids before keying. Both paths raise BuilderException when two
 * annotations share an id. They also raise it when errorIfNoMatch is set and annotations exist but
 * none matches; otherwise they yield empty or null.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.string.Strings;
import io.polaris.mybatis.annotation.AutoMapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectKey;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.annotations.UpdateProvider;
import org.apache.ibatis.builder.BuilderException;
import org.apache.ibatis.mapping.SqlCommandType;

public class EnhancedMapperAnnotations {

    /**
     * Varargs form of the collection overload below; the target types are only wrapped in a list.
     */
    @SafeVarargs
    public static Optional<AnnotationWrapper<?>> getAnnotationWrapper(String targetDatabaseId, Method method, boolean errorIfNoMatch, Class<? extends Annotation>... targetTypes) {
        return getAnnotationWrapper(targetDatabaseId, method, errorIfNoMatch, Arrays.asList(targetTypes));
    }

    public static Optional<AnnotationWrapper<?>> getAnnotationWrapper(String targetDatabaseId, Method method, boolean errorIfNoMatch, Collection<Class<? extends Annotation>> targetTypes) {
        // Annotations of all requested types are pooled and keyed by database id, so a duplicate
        // id across types also conflicts: @Select and @Update both left at the default empty id
        // throw here. Ids are not trimmed on this path.
        final Map<String, AnnotationWrapper<?>> statementAnnotations = targetTypes.stream()
                .flatMap(x -> Arrays.stream(method.getAnnotationsByType(x)))
                .map(AnnotationWrapper::new)
                .collect(Collectors.toMap(AnnotationWrapper::getDatabaseId, x -> x, (existing, duplicate) -> {
                    throw new BuilderException(String.format("Detected conflicting annotations '%s' and '%s' on '%s'.",
                            existing.getAnnotation(), duplicate.getAnnotation(), method.getDeclaringClass().getName() + "." + method.getName()));
                }));
        AnnotationWrapper<?> annotationWrapper = null;
        // Exact id wins first; for target "mysql" with annotations for "oracle" and "", the "" one
        // is chosen by the fallback below. A null target goes straight to the fallback.
        if (targetDatabaseId != null) {
            annotationWrapper = statementAnnotations.get(targetDatabaseId);
        }
        if (annotationWrapper == null) {
            annotationWrapper = statementAnnotations.get("");
        }
        // A method with none of the target annotations yields an empty Optional even when
        // errorIfNoMatch is set; only present-but-unmatched annotations fail.
        if (errorIfNoMatch && annotationWrapper == null && !statementAnnotations.isEmpty()) {
            throw new BuilderException(String.format("Could not find a statement annotation that correspond a current database or default statement on method '%s.%s'. Current database id is [%s].", method.getDeclaringClass().getName(), method.getName(), targetDatabaseId));
        }
        return Optional.ofNullable(annotationWrapper);
    }

    /**
     * Same lookup as the static overload below with errorIfNoMatch false, so an unmatched method
     * yields null instead of throwing.
     */
    @Nullable
    public <A extends Annotation> AnnotationWrapper<A> getAnnotationWrapper(String targetDatabaseId, Method method, Class<A> annotationType, Function<A, String> databaseIdGetter, Function<A, SqlCommandType> sqlCommandTypeGetter) {
        return getAnnotationWrapper(targetDatabaseId, method, false, annotationType, databaseIdGetter, sqlCommandTypeGetter);
    }

    /**
     * Selection is done by getAnnotation with the caller's id getter. The wrapper then stores the
     * raw, untrimmed id from that getter. A null sqlCommandTypeGetter leaves the wrapper's command
     * type null.
     */
    @Nullable
    public static <A extends Annotation> AnnotationWrapper<A> getAnnotationWrapper(String targetDatabaseId, Method method, boolean errorIfNoMatch, Class<A> annotationType, Function<A, String> databaseIdGetter, Function<A, SqlCommandType> sqlCommandTypeGetter) {
        A annotation = getAnnotation(targetDatabaseId, method, errorIfNoMatch, annotationType, databaseIdGetter);
        if (annotation == null) {
            return null;
        }
        return new AnnotationWrapper<>(annotation, databaseIdGetter, sqlCommandTypeGetter);
    }

    @Nullable
    public static AutoMapper getAutoMapper(String targetDatabaseId, Method method) {
        // AutoMapper ids come straight from its databaseId attribute, and a missing match never
        // throws.
        return getAnnotation(targetDatabaseId, method, false, AutoMapper.class, AutoMapper::databaseId);
    }


    /**
     * Non-throwing shortcut for the full getAnnotation below.
     */
    @Nullable
    public static  <A extends Annotation> A getAnnotation(String targetDatabaseId, Method method, Class<A> annotationType, Function<A, String> databaseIdGetter) {
        return getAnnotation(targetDatabaseId, method, false, annotationType, databaseIdGetter);
    }

    /**
     * Unlike the wrapper path, each id is normalised with Strings.trimToEmpty before keying, so
     * the fallback lookup of "" finds annotations whose getter returned a blank or null-like id.
     */
    @Nullable
    public static <A extends Annotation> A getAnnotation(String targetDatabaseId, Method method, boolean errorIfNoMatch, Class<A> annotationType, Function<A, String> databaseIdGetter) {
        A[] annotations = method.getAnnotationsByType(annotationType);
        Map<String, A> map = new HashMap<>();
        for (A annotation : annotations) {
            String databaseId = databaseIdGetter.apply(annotation);
            databaseId = Strings.trimToEmpty(databaseId);
            A existing = map.get(databaseId);
            // Any second annotation with the same normalised id is a conflict, reported with both
            // annotations and the method's qualified name.
            if (map.containsKey(databaseId)) {
                throw new BuilderException(String.format("Detected conflicting annotations '%s' and '%s' on '%s'.",
                        existing, annotation, method.getDeclaringClass().getName() + "." + method.getName()));
            }
            map.put(databaseId, annotation);
        }
        A annotation = null;
        if (targetDatabaseId != null) {
            annotation = map.get(targetDatabaseId);
        }
        if (annotation == null) {
            annotation = map.get("");
        }
        // No exact and no default match: throw only if errorIfNoMatch and at least one annotation
        // exists, else return null.
        if (annotation == null) {
            if (errorIfNoMatch && !map.isEmpty()) {
                throw new BuilderException(String.format("Could not find a statement annotation that correspond a current database or default statement on method '%s.%s'. Current database id is [%s].", method.getDeclaringClass().getName(), method.getName(), targetDatabaseId));
            }
            return null;
        }
        return annotation;
    }
    /**
     * Holds one annotation together with the database id and command type derived from it. The
     * annotation is expected non-null; id and command type may be null when built from null
     * getters.
     */
    public static class AnnotationWrapper<A extends Annotation> {
        @Nonnull
        private final A annotation;
        @Nullable
        private final String databaseId;
        @Nullable
        private final SqlCommandType sqlCommandType;

        public AnnotationWrapper(@Nonnull A annotation, @Nullable String databaseId, @Nullable SqlCommandType sqlCommandType) {
            this.annotation = annotation;
            this.databaseId = databaseId;
            this.sqlCommandType = sqlCommandType;
        }

        /**
         * Either getter may be null, in which case the matching field is null rather than derived.
         */
        AnnotationWrapper(A annotation, Function<A, String> databaseIdGetter, Function<A, SqlCommandType> sqlCommandTypeGetter) {
            this(annotation,
                    databaseIdGetter != null ? databaseIdGetter.apply(annotation) : null,
                    sqlCommandTypeGetter != null ? sqlCommandTypeGetter.apply(annotation): null);
        }

        /**
         * Used by the collection-based lookup; both values come from the instanceof chains below.
         */
        AnnotationWrapper(A annotation) {
            this(annotation, defaultDatabaseIdGetter(annotation), defaultSqlCommandTypeGetter(annotation));
        }

        /**
         * Reads databaseId from AutoMapper, the four statement annotations, their four provider
         * variants, Options and SelectKey. Any other annotation type reports the empty id, so it
         * always counts as the default entry.
         */
        static String defaultDatabaseIdGetter(Annotation annotation) {
            if (annotation instanceof AutoMapper) {
                return ((AutoMapper) annotation).databaseId();
            } else
            if (annotation instanceof Select) {
                return ((Select) annotation).databaseId();
            } else
            if (annotation instanceof Update) {
                return ((Update) annotation).databaseId();
            } else
            if (annotation instanceof Insert) {
                return ((Insert) annotation).databaseId();
            } else
            if (annotation instanceof Delete) {
                return ((Delete) annotation).databaseId();
            } else
            if (annotation instanceof SelectProvider) {
                return ((SelectProvider) annotation).databaseId();
            } else
            if (annotation instanceof UpdateProvider) {
                return ((UpdateProvider) annotation).databaseId();
            } else
            if (annotation instanceof InsertProvider) {
                return ((InsertProvider) annotation).databaseId();
            } else
            if (annotation instanceof DeleteProvider) {
                return ((DeleteProvider) annotation).databaseId();
            } else
            if (annotation instanceof Options) {
                return ((Options) annotation).databaseId();
            } else
            if (annotation instanceof SelectKey) {
                return ((SelectKey) annotation).databaseId();
            } else {
                return "";
            }
        }

        /**
         * Provider annotations map to the same command as their plain counterparts, and AutoMapper
         * defers to its type(). Options, SelectKey and any other type give UNKNOWN, even though
         * they carry a database id above.
         */
        static SqlCommandType defaultSqlCommandTypeGetter(Annotation annotation) {
            if (annotation instanceof AutoMapper) {
                return ((AutoMapper) annotation).type().sqlCommandType();
            } else
            if (annotation instanceof Select) {
                return SqlCommandType.SELECT;
            } else
            if (annotation instanceof Update) {
                return SqlCommandType.UPDATE;
            } else
            if (annotation instanceof Insert) {
                return SqlCommandType.INSERT;
            } else
            if (annotation instanceof Delete) {
                return SqlCommandType.DELETE;
            } else
            if (annotation instanceof SelectProvider) {
                return SqlCommandType.SELECT;
            } else
            if (annotation instanceof UpdateProvider) {
                return SqlCommandType.UPDATE;
            } else
            if (annotation instanceof InsertProvider) {
                return SqlCommandType.INSERT;
            } else
            if (annotation instanceof DeleteProvider) {
                return SqlCommandType.DELETE;
            } else {
                return SqlCommandType.UNKNOWN;
            }
        }

        @Nonnull
        public A getAnnotation() {
            return annotation;
        }

        @Nullable
        public String getDatabaseId() {
            return databaseId;
        }

        @Nullable
        public SqlCommandType getSqlCommandType() {
            return sqlCommandType;
        }
    }
}
