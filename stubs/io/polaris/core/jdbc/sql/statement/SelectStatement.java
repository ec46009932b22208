// Stand-in for the maker's io.polaris.core.jdbc.sql.statement.SelectStatement (not published here): a select of one
// entity table by the non-null values of an example.
package io.polaris.core.jdbc.sql.statement;

import io.polaris.core.jdbc.sql.SqlStatements;
import io.polaris.core.jdbc.sql.node.SqlNode;

public class SelectStatement<T> implements SqlNodeBuilder {
	private final Class<T> entityClass;
	private Object where;
	private String orderBy;
	private boolean exceptLogicDeleted;

	public SelectStatement(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	public SelectStatement<T> where(Object example) {
		this.where = example;
		return this;
	}

	public SelectStatement<T> orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	/** Keeps only rows not marked deleted; the stand-in has one table and acts on the first flag. */
	public SelectStatement<T> exceptLogicDeleted(boolean self, boolean joins, boolean subqueries) {
		this.exceptLogicDeleted = self;
		return this;
	}

	@Override
	public SqlNode toSqlNode() {
		return SqlStatements.selectNode(entityClass, where, SqlStatements.NOT_NULL, orderBy, exceptLogicDeleted);
	}

	public SqlNode toCountSqlNode() {
		return SqlStatements.countNode(entityClass, where, SqlStatements.NOT_NULL, exceptLogicDeleted);
	}

	public SqlNode toExistsSqlNode(boolean queryByCount) {
		return SqlStatements.existsNode(entityClass, where, SqlStatements.NOT_NULL, exceptLogicDeleted, queryByCount);
	}
}
