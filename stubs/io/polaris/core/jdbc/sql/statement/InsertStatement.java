// Stand-in for the maker's io.polaris.core.jdbc.sql.statement.InsertStatement (not published here): inserts the
// non-null columns of an entity.
package io.polaris.core.jdbc.sql.statement;

import io.polaris.core.jdbc.sql.SqlStatements;
import io.polaris.core.jdbc.sql.node.SqlNode;

public class InsertStatement<T> implements SqlNodeBuilder {
	private final T entity;

	public InsertStatement(T entity) {
		this.entity = entity;
	}

	@Override
	public SqlNode toSqlNode() {
		return SqlStatements.insertNode(entity.getClass(), entity, SqlStatements.NOT_NULL);
	}
}
