// Stand-in for the maker's io.polaris.core.jdbc.sql.BindingValues (not published here): only the members this library calls.
package io.polaris.core.jdbc.sql;

import io.polaris.core.jdbc.sql.node.SqlNode;
import io.polaris.core.jdbc.sql.statement.SqlNodeBuilder;

import java.util.Map;
import java.util.function.Predicate;

public class BindingValues {

	/**
	 * The node's text with each bound value put into the bindings under a new key and written as
	 * #{key}, followed by the properties of its column whose keys pass the filter.
	 */
	public static String asSqlWithBindings(Predicate<String> filter, Map<String, Object> bindings, SqlNode sqlNode) {
		int[] seq = {0};
		return sqlNode.render((value, column) -> {
			String key;
			do {
				key = "_v" + seq[0]++;
			} while (bindings.containsKey(key));
			bindings.put(key, value);
			StringBuilder sb = new StringBuilder("#{").append(key);
			if (column != null && filter != null) {
				column.getProperties().forEach((k, v) -> {
					if (filter.test(k)) {
						sb.append(',').append(k).append('=').append(v);
					}
				});
			}
			return sb.append('}').toString();
		});
	}

	public static String asSqlWithBindings(Predicate<String> filter, Map<String, Object> bindings, SqlNodeBuilder builder) {
		return asSqlWithBindings(filter, bindings, builder.toSqlNode());
	}
}
