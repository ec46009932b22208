// Stand-in for the maker's io.polaris.core.jdbc.sql.node.SqlNode (not published here): SQL text with its bound values,
// in order; the values are written as parameters only when the node is rendered.
package io.polaris.core.jdbc.sql.node;

import io.polaris.core.jdbc.ColumnMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class SqlNode {
	private final List<Object> parts = new ArrayList<>();

	public SqlNode append(String text) {
		parts.add(text);
		return this;
	}

	public SqlNode append(SqlNode node) {
		parts.addAll(node.parts);
		return this;
	}

	public SqlNode bind(Object value) {
		return bind(value, null);
	}

	/** Binds a value of a column, whose properties may go into the parameter's mapping. */
	public SqlNode bind(Object value, ColumnMeta column) {
		parts.add(new Binding(value, column));
		return this;
	}

	/** The text, each bound value replaced by what the binder writes for it. */
	public String render(BiFunction<Object, ColumnMeta, String> binder) {
		StringBuilder sql = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof Binding) {
				sql.append(binder.apply(((Binding) part).value, ((Binding) part).column));
			} else {
				sql.append(part);
			}
		}
		return sql.toString();
	}

	private static class Binding {
		private final Object value;
		private final ColumnMeta column;

		private Binding(Object value, ColumnMeta column) {
			this.value = value;
			this.column = column;
		}
	}
}
