/*
 * Declares a runtime method annotation whose thirteen string members set parameter names for
 * dynamic SQL, each with a short default such as _e or _w. It also nests thirteen member-less
 * parameter markers, one sharing the name of each string member, e.g. Where beside where(). The
 * markers hold no values and only tag a parameter.
 */
package io.polaris.mybatis.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 替换动态sql里默认的参数名称
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MapperParam {

    String entity() default "_e";

    String where() default "_w";

    String orderBy() default "_o";

    String includeEmptyColumns() default "_iec";

    String includeAllEmpty() default "_ie";

    String includeColumns() default "_ic";

    String excludeColumns() default "_xc";

    String sql() default "_sql";

    // The where-prefixed members take the suffixes of the plain members and put _w_ in front, e.g.
    // _iec becomes _w_iec. This keeps the where-side names distinct from the entity-side ones.
    String whereIncludeEmptyColumns() default "_w_iec";

    String whereIncludeAllEmpty() default "_w_ie";

    String whereIncludeColumns() default "_w_ic";

    String whereExcludeColumns() default "_w_xc";

    // Unlike the other where-side names, _w_ld has no plain counterpart among the members.
    String withLogicDeleted() default "_w_ld";

    // This marker and every one below are kept at runtime and apply only to parameters, so
    // reflection can read them off a method's parameters.
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface Entity {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface Where {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface OrderBy {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface IncludeEmptyColumns {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface IncludeAllEmpty {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface IncludeColumns {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface ExcludeColumns {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface Sql {
    }


    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface WhereIncludeEmptyColumns {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface WhereIncludeAllEmpty {
    }


    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface WhereIncludeColumns {
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface WhereExcludeColumns {
    }


    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.PARAMETER})
    @interface WithLogicDeleted {
    }


}
