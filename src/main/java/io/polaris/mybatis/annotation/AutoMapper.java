/*
 * Declares a runtime-retained method annotation that one method may carry several times; the
 * compiler gathers the repeated uses into the nested List container.
 */
package io.polaris.mybatis.annotation;

import io.polaris.mybatis.consts.AutoMapperType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(AutoMapper.List.class)
public @interface AutoMapper {

    String databaseId() default "";

    /**
     * 映射的实体类型
     */
    Class<?> entity() default Object.class;

    // No default is given, so every use must name an AutoMapperType explicitly.
    AutoMapperType type();

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface List {
        // Holds the repeated AutoMapper uses when a method carries more than one.
        AutoMapper[] value();
    }

}
