/*
 * Runtime flag on a mapper type or method; its value defaults to true, so the bare annotation
 * alone turns logic deletion on.
 */
package io.polaris.mybatis.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明 Mapper 或其方法是否按逻辑删除处理：查询排除已逻辑删除的行，删除改为逻辑删除
 */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface WithLogicDeleted {

    boolean value() default true;

}
