// Stand-in for the maker's io.polaris.core.jdbc.sql.statement.SqlNodeBuilder (not published here).
package io.polaris.core.jdbc.sql.statement;

import io.polaris.core.jdbc.sql.node.SqlNode;

@FunctionalInterface
public interface SqlNodeBuilder {
	SqlNode toSqlNode();
}
