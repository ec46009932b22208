package io.polaris.mybatis.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 按实体的列元数据动态设置查询的结果映射
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicResultMapping {

    /**
     * 结果映射的实体类型，void 表示取 Mapper 的实体类型
     */
    Class<?> entity() default void.class;

    /**
     * 结果列使用数据库列名（默认使用属性名）
     */
    boolean useColumnName() default false;

    /**
     * 结果列名前缀
     */
    String columnPrefix() default "";

}
