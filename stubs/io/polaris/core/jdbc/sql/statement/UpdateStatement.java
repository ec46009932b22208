// Stand-in for the maker's io.polaris.core.jdbc.sql.statement.UpdateStatement (not published here): sets the non-null
// columns of an entity on the rows of an example, or of the entity's primary key.
package io.polaris.core.jdbc.sql.statement;

import io.polaris.core.jdbc.sql.SqlStatements;
import io.polaris.core.jdbc.sql.node.SqlNode;

public class UpdateStatement<T> implements SqlNodeBuilder {
	private final T entity;
	private Object where;

	public UpdateStatement(T entity) {
		this.entity = entity;
	}

	public UpdateStatement<T> where(Object example) {
		this.where = example;
		return this;
	}

	@Override
	public SqlNode toSqlNode() {
		return where == null
			? SqlStatements.updateNode(entity.getClass(), entity, SqlStatements.NOT_NULL, entity, SqlStatements.BY_ID)
			: SqlStatements.updateNode(entity.getClass(), entity, SqlStatements.NOT_NULL, where, SqlStatements.NOT_NULL);
	}
}
