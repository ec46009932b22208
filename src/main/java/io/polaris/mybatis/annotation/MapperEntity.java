/*
 * Annotation read at runtime that names the entity class for a whole mapper interface or for one
 * of its methods.
 */
package io.polaris.mybatis.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明 Mapper 或其方法映射的实体类型
 */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MapperEntity {

    Class<?> entity();

}
