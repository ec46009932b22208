/*
 * Declares a runtime method annotation holding an optional entity class and an optional
 * primary-key column name.
 */
package io.polaris.mybatis.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 如果入参的主键可动态判断则从入参的主键中取值复制到结果的主键中
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicUseGeneratedKeys {

    // Defaults to void.class, unlike AutoMapper's Object.class default.
    Class<?> entity() default void.class;

    /**
     * 主键列名
     */
    String value() default "";

}
