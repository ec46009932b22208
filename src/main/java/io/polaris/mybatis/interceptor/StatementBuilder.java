/*
 * Copies one MappedStatement into a new one with the same id, starting from its key generator, key
 * properties, key columns and result maps. useGeneratedKeys and useResultMappings change those
 * copies, and build makes the new statement from them plus the source's other attributes; the
 * source statement is not changed here.
 */
package io.polaris.mybatis.interceptor;

import io.polaris.core.jdbc.ColumnMeta;

import java.util.Collections;
import java.util.List;

import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;

/**
 * Builds a copy of one MappedStatement, with its key generator or result maps changed.
 */
public class StatementBuilder {
	private final MappedStatement statement;
	private KeyGenerator keyGenerator;
	private String[] keyProperties;
	private String[] keyColumns;
	private List<ResultMap> resultMaps;

	public StatementBuilder(MappedStatement statement) {
		this.statement = statement;
		// Starting from the source's own values means build with no change made yields an
		// equivalent statement.
		this.keyGenerator = statement.getKeyGenerator();
		this.keyProperties = statement.getKeyProperties();
		this.keyColumns = statement.getKeyColumns();
		this.resultMaps = statement.getResultMaps();
	}

	public Configuration getConfiguration() {
		return statement.getConfiguration();
	}

	public KeyGenerator keyGenerator() {
		return keyGenerator;
	}

	/**
	 * Generated keys go into the columns' fields, each behind {@code prefix + "."} when a prefix is
	 * given, so that a key of a named parameter reaches that parameter.
	 */
	public void useGeneratedKeys(List<ColumnMeta> columns, String prefix) {
		// Example: a column with field id and column id, with prefix param, gives key property
		// param.id and key column id; a null prefix gives just id.
		this.keyGenerator = Jdbc3KeyGenerator.INSTANCE;
		this.keyProperties = columns.stream()
			.map(column -> prefix == null ? column.getFieldName() : prefix + "." + column.getFieldName())
			.toArray(String[]::new);
		this.keyColumns = columns.stream().map(ColumnMeta::getColumnName).toArray(String[]::new);
	}

	public TypeHandler<?> resolveTypeHandler(Class<?> javaType, Class<? extends TypeHandler<?>> typeHandlerType) {
		TypeHandlerRegistry registry = getConfiguration().getTypeHandlerRegistry();
		// A handler already registered under that class is reused; otherwise the registry makes a
		// new instance for the given Java type.
		TypeHandler<?> handler = registry.getMappingTypeHandler(typeHandlerType);
		return handler != null ? handler : registry.getInstance(javaType, typeHandlerType);
	}

	public void useResultMappings(Class<?> type, List<ResultMapping> resultMappings) {
		// Replaces all result maps with a single one, named like MyBatis's inline maps.
		ResultMap resultMap = new ResultMap.Builder(getConfiguration(), statement.getId() + "-Inline", type, resultMappings, null).build();
		this.resultMaps = Collections.singletonList(resultMap);
	}

	/**
	 * A new statement with the same id and every other attribute copied.
	 */
	public MappedStatement build() {
		MappedStatement.Builder builder = new MappedStatement.Builder(getConfiguration(), statement.getId(),
			statement.getSqlSource(), statement.getSqlCommandType())
			.resource(statement.getResource())
			.fetchSize(statement.getFetchSize())
			.timeout(statement.getTimeout())
			.statementType(statement.getStatementType())
			.resultSetType(statement.getResultSetType())
			.cache(statement.getCache())
			.parameterMap(statement.getParameterMap())
			.resultMaps(resultMaps)
			.flushCacheRequired(statement.isFlushCacheRequired())
			.useCache(statement.isUseCache())
			.resultOrdered(statement.isResultOrdered())
			.keyGenerator(keyGenerator)
			.keyProperty(keyProperties == null ? null : String.join(",", keyProperties))
			.keyColumn(keyColumns == null ? null : String.join(",", keyColumns))
			.databaseId(statement.getDatabaseId())
			.lang(statement.getLang())
			.resultSets(statement.getResultSets() == null ? null : String.join(",", statement.getResultSets()))
			.dirtySelect(statement.isDirtySelect());
		return builder.build();
	}
}
