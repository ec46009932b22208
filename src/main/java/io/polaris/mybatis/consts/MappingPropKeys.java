package io.polaris.mybatis.consts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Keys of the column properties that MyBatis reads as mapping attributes.
 */
public class MappingPropKeys {
	public static final String JAVA_TYPE = "javaType";
	public static final String JDBC_TYPE = "jdbcType";
	public static final String JDBC_TYPE_NAME = "jdbcTypeName";
	public static final String NUMERIC_SCALE = "numericScale";
	public static final String TYPE_HANDLER = "typeHandler";

	private static final Set<String> PARAMETER_MAPPING_KEYS = new HashSet<>(Arrays.asList(JAVA_TYPE, JDBC_TYPE, JDBC_TYPE_NAME, NUMERIC_SCALE, TYPE_HANDLER));
	private static final Set<String> RESULT_MAPPING_KEYS = new HashSet<>(Arrays.asList(JAVA_TYPE, JDBC_TYPE, TYPE_HANDLER));

	/**
	 * Keys that go into a {@code #{...}} parameter mapping.
	 */
	public static final Predicate<String> PARAMETER_MAPPING_KEYS_FILTER = PARAMETER_MAPPING_KEYS::contains;
	/**
	 * Keys that make a result mapping.
	 */
	public static final Predicate<String> RESULT_MAPPING_KEYS_FILTER = RESULT_MAPPING_KEYS::contains;

	private MappingPropKeys() {
	}
}
