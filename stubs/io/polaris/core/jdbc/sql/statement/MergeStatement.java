// Stand-in for the maker's io.polaris.core.jdbc.sql.statement.MergeStatement (not published here): inserts an entity
// or updates the row of its primary key.
package io.polaris.core.jdbc.sql.statement;

import io.polaris.core.jdbc.sql.SqlStatements;
import io.polaris.core.jdbc.sql.node.SqlNode;

public class MergeStatement<T> implements SqlNodeBuilder {
	private final T entity;

	public MergeStatement(T entity) {
		this.entity = entity;
	}

	@Override
	public SqlNode toSqlNode() {
		return SqlStatements.mergeNode(entity);
	}
}
