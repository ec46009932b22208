// Stand-in for the maker's entity column annotation (not published here): the column metadata of a field.
package io.polaris.core.jdbc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/** The column name; blank means the field name in snake_case. */
	String value() default "";

	boolean primaryKey() default false;

	boolean autoIncrement() default false;

	String seqName() default "";

	String idSql() default "";

	boolean logicDeleted() default false;

	/** Column properties, each written "key=value", such as "jdbcType=VARCHAR". */
	String[] props() default {};
}
