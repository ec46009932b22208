// Stand-in for the maker's io.polaris.core.jdbc.TableMetaKit (not published here): entity metadata read from the
// stand-in's Table and Column annotations, cached per class.
package io.polaris.core.jdbc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableMetaKit {
	private static final TableMetaKit INSTANCE = new TableMetaKit();
	private final Map<Class<?>, TableMeta> cache = new ConcurrentHashMap<>();

	public static TableMetaKit instance() {
		return INSTANCE;
	}

	public TableMeta get(Class<?> entityClass) {
		return cache.computeIfAbsent(entityClass, TableMeta::new);
	}
}
