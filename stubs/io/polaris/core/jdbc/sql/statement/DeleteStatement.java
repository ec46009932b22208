// Stand-in for the maker's io.polaris.core.jdbc.sql.statement.DeleteStatement (not published here): deletes the rows
// of an entity table that match the non-null values of an example.
package io.polaris.core.jdbc.sql.statement;

import io.polaris.core.jdbc.sql.SqlStatements;
import io.polaris.core.jdbc.sql.node.SqlNode;

public class DeleteStatement<T> implements SqlNodeBuilder {
	private final Class<T> entityClass;
	private Object where;

	public DeleteStatement(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	public DeleteStatement<T> where(Object example) {
		this.where = example;
		return this;
	}

	@Override
	public SqlNode toSqlNode() {
		return SqlStatements.deleteNode(entityClass, where, SqlStatements.NOT_NULL, false);
	}
}
