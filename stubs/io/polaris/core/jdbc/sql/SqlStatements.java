// Stand-in for the maker's io.polaris.core.jdbc.sql.SqlStatements (not published here): the build* members this library
// calls, and the node builders that the stand-in's statement classes share. Every value is bound as a parameter.
package io.polaris.core.jdbc.sql;

import io.polaris.core.jdbc.ColumnMeta;
import io.polaris.core.jdbc.TableMeta;
import io.polaris.core.jdbc.TableMetaKit;
import io.polaris.core.jdbc.sql.node.SqlNode;
import io.polaris.core.reflect.Reflects;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import static io.polaris.core.jdbc.sql.BindingValues.asSqlWithBindings;

public class SqlStatements {
	/** Takes a column whose value is not null. */
	public static final BiPredicate<ColumnMeta, Object> NOT_NULL = (column, value) -> value != null;
	/** Takes the primary key columns. */
	public static final BiPredicate<ColumnMeta, Object> BY_ID = (column, value) -> column.isPrimaryKey();
	private static final Object ABSENT = new Object();

	public static String buildInsert(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, insertNode(entityClass, entity(map, bkm.entity()), valuesChooser(map, bkm)));
	}

	public static String buildDeleteById(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, boolean withLogicDeleted, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, deleteNode(entityClass, entity(map, bkm.entity()), BY_ID, withLogicDeleted));
	}

	public static String buildDeleteByAny(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, boolean withLogicDeleted, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, deleteNode(entityClass, get(map, bkm.where()), whereChooser(map, bkm), withLogicDeleted));
	}

	public static String buildUpdateById(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, BindingKeyModel bkm) {
		Object entity = entity(map, bkm.entity());
		return asSqlWithBindings(filter, map, updateNode(entityClass, entity, valuesChooser(map, bkm), entity, BY_ID));
	}

	public static String buildUpdateByAny(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, updateNode(entityClass, get(map, bkm.entity()), valuesChooser(map, bkm),
			get(map, bkm.where()), whereChooser(map, bkm)));
	}

	public static String buildExistsByAny(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, boolean queryByCount, boolean withLogicDeleted, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, existsNode(entityClass, get(map, bkm.where()), whereChooser(map, bkm), withLogicDeleted, queryByCount));
	}

	public static String buildExistsById(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, boolean withLogicDeleted, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, existsNode(entityClass, entity(map, bkm.entity()), BY_ID, withLogicDeleted, true));
	}

	public static String buildSelectByAny(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, boolean withLogicDeleted, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, selectNode(entityClass, get(map, bkm.where()), whereChooser(map, bkm),
			(String) get(map, bkm.orderBy()), withLogicDeleted));
	}

	public static String buildSelectById(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, boolean withLogicDeleted, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, selectNode(entityClass, entity(map, bkm.entity()), BY_ID, null, withLogicDeleted));
	}

	public static String buildCount(Predicate<String> filter, Map<String, Object> map, Class<?> entityClass, boolean withLogicDeleted, BindingKeyModel bkm) {
		return asSqlWithBindings(filter, map, countNode(entityClass, get(map, bkm.where()), whereChooser(map, bkm), withLogicDeleted));
	}

	/** Reads an optional key: a MyBatis ParamMap throws on a missing one. */
	static Object get(Map<String, Object> map, String key) {
		return map.containsKey(key) ? map.get(key) : null;
	}

	/** The entity under its key; a statement by entity does not run without one. */
	static Object entity(Map<String, Object> map, String key) {
		Object entity = get(map, key);
		if (entity == null) {
			throw new IllegalArgumentException("缺少实体参数：`" + key + "`");
		}
		return entity;
	}

	static BiPredicate<ColumnMeta, Object> valuesChooser(Map<String, Object> map, BindingKeyModel bkm) {
		return chooser(map, bkm.includeColumns(), bkm.excludeColumns(), bkm.includeEmptyColumns(), bkm.includeAllEmpty());
	}

	static BiPredicate<ColumnMeta, Object> whereChooser(Map<String, Object> map, BindingKeyModel bkm) {
		return chooser(map, bkm.whereIncludeColumns(), bkm.whereExcludeColumns(), bkm.whereIncludeEmptyColumns(), bkm.whereIncludeAllEmpty());
	}

	private static BiPredicate<ColumnMeta, Object> chooser(Map<String, Object> map, String includeKey, String excludeKey, String emptyKey, String allEmptyKey) {
		Set<String> include = names(get(map, includeKey));
		Set<String> exclude = names(get(map, excludeKey));
		Set<String> empty = names(get(map, emptyKey));
		boolean allEmpty = Boolean.TRUE.equals(get(map, allEmptyKey));
		return (column, value) -> {
			String name = column.getFieldName();
			return (include == null || include.contains(name)) && (exclude == null || !exclude.contains(name))
				&& (value != null || allEmpty || empty != null && empty.contains(name));
		};
	}

	private static Set<String> names(Object value) {
		if (value instanceof String[]) {
			return new HashSet<>(Arrays.asList((String[]) value));
		}
		if (value instanceof Collection) {
			Set<String> names = new HashSet<>();
			((Collection<?>) value).forEach(name -> names.add(String.valueOf(name)));
			return names;
		}
		return null;
	}

	/** The column's value in an entity, or under its field name in a Map; ABSENT when it has none. */
	private static Object valueOf(Object obj, ColumnMeta column) {
		if (obj instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) obj;
			return map.containsKey(column.getFieldName()) ? map.get(column.getFieldName()) : ABSENT;
		}
		Field field = obj == null ? null : Reflects.getField(obj.getClass(), column.getFieldName());
		if (field == null) {
			return ABSENT;
		}
		Reflects.setAccessible(field);
		try {
			return field.get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void value(SqlNode node, ColumnMeta column, Object value) {
		if (value == null) {
			node.append("NULL");
		} else {
			node.bind(value, column);
		}
	}

	/** The value that marks a row deleted, or not, in the logic-deleted column's type. */
	private static Object logicValue(ColumnMeta column, boolean deleted) {
		Class<?> type = column.getFieldType();
		if (type == boolean.class || type == Boolean.class) {
			return deleted;
		}
		if (type == long.class || type == Long.class) {
			return deleted ? 1L : 0L;
		}
		if (type == String.class) {
			return deleted ? "1" : "0";
		}
		return deleted ? 1 : 0;
	}

	private static ColumnMeta logicColumn(TableMeta meta) {
		return meta.getColumns().values().stream().filter(ColumnMeta::isLogicDeleted).findFirst().orElse(null);
	}

	private static void where(SqlNode node, TableMeta meta, Object where, BiPredicate<ColumnMeta, Object> chooser, boolean exceptLogicDeleted) {
		String conj = " WHERE ";
		for (ColumnMeta column : meta.getColumns().values()) {
			Object value = valueOf(where, column);
			if (value == ABSENT || !chooser.test(column, value)) {
				continue;
			}
			node.append(conj).append(column.getColumnName());
			if (value == null) {
				node.append(" IS NULL");
			} else {
				node.append(" = ").bind(value, column);
			}
			conj = " AND ";
		}
		ColumnMeta logic = exceptLogicDeleted ? logicColumn(meta) : null;
		if (logic != null) {
			node.append(conj).append("(").append(logic.getColumnName()).append(" IS NULL OR ").append(logic.getColumnName())
				.append(" = ").bind(logicValue(logic, false), logic).append(")");
		}
	}

	public static SqlNode insertNode(Class<?> entityClass, Object entity, BiPredicate<ColumnMeta, Object> chooser) {
		return insertNode(TableMetaKit.instance().get(entityClass), entity, chooser, null);
	}

	/** An INSERT, or with key columns, H2's MERGE that updates the row of those keys when it exists. */
	private static SqlNode insertNode(TableMeta meta, Object entity, BiPredicate<ColumnMeta, Object> chooser, String keys) {
		SqlNode node = new SqlNode().append(keys == null ? "INSERT INTO " : "MERGE INTO ").append(meta.getTable()).append(" (");
		SqlNode values = new SqlNode();
		String conj = "";
		for (ColumnMeta column : meta.getColumns().values()) {
			Object value = valueOf(entity, column);
			if (value == ABSENT || column.isPrimaryKey() && value == null || !chooser.test(column, value)) {
				continue;
			}
			node.append(conj).append(column.getColumnName());
			values.append(conj);
			value(values, column, value);
			conj = ", ";
		}
		node.append(")");
		if (keys != null) {
			node.append(" KEY (").append(keys).append(")");
		}
		return node.append(" VALUES (").append(values).append(")");
	}

	/** Sets the chosen non-key columns of the entity on the rows that the where object chooses. */
	public static SqlNode updateNode(Class<?> entityClass, Object entity, BiPredicate<ColumnMeta, Object> chooser,
		Object where, BiPredicate<ColumnMeta, Object> whereChooser) {
		TableMeta meta = TableMetaKit.instance().get(entityClass);
		SqlNode node = new SqlNode().append("UPDATE ").append(meta.getTable());
		String conj = " SET ";
		for (ColumnMeta column : meta.getColumns().values()) {
			Object value = valueOf(entity, column);
			if (value == ABSENT || column.isPrimaryKey() || !chooser.test(column, value)) {
				continue;
			}
			node.append(conj).append(column.getColumnName()).append(" = ");
			value(node, column, value);
			conj = ", ";
		}
		where(node, meta, where, whereChooser, false);
		return node;
	}

	/** A DELETE, or with logic delete on an entity that has the column, an UPDATE that marks the rows. */
	public static SqlNode deleteNode(Class<?> entityClass, Object where, BiPredicate<ColumnMeta, Object> whereChooser, boolean withLogicDeleted) {
		TableMeta meta = TableMetaKit.instance().get(entityClass);
		ColumnMeta logic = withLogicDeleted ? logicColumn(meta) : null;
		SqlNode node = new SqlNode();
		if (logic != null) {
			node.append("UPDATE ").append(meta.getTable()).append(" SET ").append(logic.getColumnName()).append(" = ")
				.bind(logicValue(logic, true), logic);
		} else {
			node.append("DELETE FROM ").append(meta.getTable());
		}
		where(node, meta, where, whereChooser, false);
		return node;
	}

	/** Each column named as its field. */
	public static SqlNode selectNode(Class<?> entityClass, Object where, BiPredicate<ColumnMeta, Object> whereChooser, String orderBy, boolean exceptLogicDeleted) {
		TableMeta meta = TableMetaKit.instance().get(entityClass);
		SqlNode node = new SqlNode().append("SELECT ");
		String conj = "";
		for (ColumnMeta column : meta.getColumns().values()) {
			node.append(conj).append(column.getColumnName()).append(" AS ").append(column.getFieldName());
			conj = ", ";
		}
		node.append(" FROM ").append(meta.getTable());
		where(node, meta, where, whereChooser, exceptLogicDeleted);
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			node.append(" ORDER BY ").append(orderBy);
		}
		return node;
	}

	public static SqlNode countNode(Class<?> entityClass, Object where, BiPredicate<ColumnMeta, Object> whereChooser, boolean exceptLogicDeleted) {
		TableMeta meta = TableMetaKit.instance().get(entityClass);
		SqlNode node = new SqlNode().append("SELECT COUNT(*) FROM ").append(meta.getTable());
		where(node, meta, where, whereChooser, exceptLogicDeleted);
		return node;
	}

	/** One row, one column: the count of matching rows, or 1 or 0 from an EXISTS test. */
	public static SqlNode existsNode(Class<?> entityClass, Object where, BiPredicate<ColumnMeta, Object> whereChooser, boolean exceptLogicDeleted, boolean queryByCount) {
		if (queryByCount) {
			return countNode(entityClass, where, whereChooser, exceptLogicDeleted);
		}
		TableMeta meta = TableMetaKit.instance().get(entityClass);
		SqlNode node = new SqlNode().append("SELECT CASE WHEN EXISTS (SELECT 1 FROM ").append(meta.getTable());
		where(node, meta, where, whereChooser, exceptLogicDeleted);
		return node.append(") THEN 1 ELSE 0 END");
	}

	/** Inserts the entity, or updates the row of its primary key when it has one. */
	public static SqlNode mergeNode(Object entity) {
		TableMeta meta = TableMetaKit.instance().get(entity.getClass());
		StringBuilder keys = new StringBuilder();
		for (ColumnMeta column : meta.getColumns().values()) {
			if (column.isPrimaryKey()) {
				if (valueOf(entity, column) == null) {
					return insertNode(meta, entity, NOT_NULL, null);
				}
				keys.append(keys.length() > 0 ? ", " : "").append(column.getColumnName());
			}
		}
		return insertNode(meta, entity, NOT_NULL, keys.length() > 0 ? keys.toString() : null);
	}
}
