// Stand-in for the maker's io.polaris.core.jdbc.TableMeta (not published here): only the members this library calls.
package io.polaris.core.jdbc;

import io.polaris.core.jdbc.annotation.Table;
import io.polaris.core.string.Strings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableMeta {
	private final String table;
	private final Map<String, ColumnMeta> columns;

	TableMeta(Class<?> entityClass) {
		Table annotation = entityClass.getAnnotation(Table.class);
		this.table = annotation != null && Strings.isNotBlank(annotation.value()) ? annotation.value().trim() : entityClass.getSimpleName();
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		Map<String, ColumnMeta> columns = new LinkedHashMap<>();
		for (Class<?> c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
					columns.put(field.getName(), new ColumnMeta(field));
				}
			}
		}
		this.columns = Collections.unmodifiableMap(columns);
	}

	public String getTable() {
		return table;
	}

	/** Field name to column, superclass fields first, each class in declaration order. */
	public Map<String, ColumnMeta> getColumns() {
		return columns;
	}
}
