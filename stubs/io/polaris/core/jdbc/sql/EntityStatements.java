// Stand-in for the maker's io.polaris.core.jdbc.sql.EntityStatements (not published here): only the members this
// library calls.
package io.polaris.core.jdbc.sql;

import io.polaris.core.jdbc.sql.node.SqlNode;
import io.polaris.core.lang.Types;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

public class EntityStatements {

	/** Selects the method's result type by the where object and the order of the parameter map. */
	public static Function<Map<String, Object>, SqlNode> buildSqlSelectFunction(Method method, BindingKeyModel bkm) {
		Class<?> entityClass = resultType(method);
		return map -> SqlStatements.selectNode(entityClass, SqlStatements.get(map, bkm.where()),
			SqlStatements.whereChooser(map, bkm), (String) SqlStatements.get(map, bkm.orderBy()), false);
	}

	/** Updates the rows that the where object chooses with the values of the entity object. */
	public static Function<Map<String, Object>, SqlNode> buildSqlUpdateFunction(Method method, BindingKeyModel bkm) {
		return map -> {
			Object entity = SqlStatements.entity(map, bkm.entity());
			return SqlStatements.updateNode(entity.getClass(), entity, SqlStatements.valuesChooser(map, bkm),
				SqlStatements.get(map, bkm.where()), SqlStatements.whereChooser(map, bkm));
		};
	}

	/** A collection's element type, an array's component type, else the return type. */
	private static Class<?> resultType(Method method) {
		Class<?> type = method.getReturnType();
		if (type.isArray()) {
			return type.getComponentType();
		}
		Type generic = method.getGenericReturnType();
		if (Collection.class.isAssignableFrom(type) && generic instanceof ParameterizedType) {
			return Types.getClass(((ParameterizedType) generic).getActualTypeArguments()[0]);
		}
		return type;
	}
}
