// Stand-in for the maker's io.polaris.core.lang.JavaType (not published here): only the members this library calls.
package io.polaris.core.lang;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

public class JavaType<T> {
	private final Type type;

	private JavaType(Type type) {
		this.type = type;
	}

	public static <T> JavaType<T> of(Type type) {
		return new JavaType<>(type);
	}

	/**
	 * The actual type argument at the index that this type gives the super type, followed through
	 * superclasses and interfaces; null when the super type is not reached.
	 */
	public Type getActualType(Class<?> superType, int index) {
		return find(type, superType, index, new HashMap<>());
	}

	private static Type find(Type current, Class<?> superType, int index, Map<TypeVariable<?>, Type> bindings) {
		Class<?> raw = Types.getClass(current);
		if (raw == null) {
			return null;
		}
		Map<TypeVariable<?>, Type> local = new HashMap<>();
		if (current instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) current).getActualTypeArguments();
			TypeVariable<?>[] vars = raw.getTypeParameters();
			for (int i = 0; i < vars.length && i < args.length; i++) {
				Type arg = args[i];
				local.put(vars[i], arg instanceof TypeVariable && bindings.containsKey(arg) ? bindings.get(arg) : arg);
			}
		}
		if (raw == superType) {
			TypeVariable<?>[] vars = raw.getTypeParameters();
			if (index >= vars.length) {
				return null;
			}
			Type actual = local.get(vars[index]);
			return actual == null ? vars[index] : actual;
		}
		if (raw.getGenericSuperclass() != null) {
			Type found = find(raw.getGenericSuperclass(), superType, index, local);
			if (found != null) {
				return found;
			}
		}
		for (Type itf : raw.getGenericInterfaces()) {
			Type found = find(itf, superType, index, local);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
