/*
 * Annotation kept at runtime on types, methods or other annotations, giving include and exclude
 * string lists plus a DataScopeRelation; both lists default to empty and the relation to UNSET.
 */
package io.polaris.mybatis.auth.annotation;

import io.polaris.mybatis.auth.consts.DataScopeRelation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataScope {
	String[] include() default {};

	String[] exclude() default {};

	DataScopeRelation relation() default DataScopeRelation.UNSET;
}
