// Stand-in for the maker's io.polaris.core.reflect.Reflects (not published here): only the members this library calls.
package io.polaris.core.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Reflects {

	/** The field declared by the class or its nearest superclass; null when none has it. */
	public static Field getField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException ignored) {
			}
		}
		return null;
	}

	public static void setAccessible(Field field) {
		if (field != null && !field.isAccessible()) {
			field.setAccessible(true);
		}
	}

	public static Object getFieldValueQuietly(Object target, String name) {
		try {
			Field field = getField(target.getClass(), name);
			setAccessible(field);
			return field.get(target);
		} catch (Exception e) {
			return null;
		}
	}

	public static List<Method> getPublicMethods(Class<?> clazz, Predicate<Method> filter) {
		List<Method> methods = new ArrayList<>();
		for (Method method : clazz.getMethods()) {
			if (filter.test(method)) {
				methods.add(method);
			}
		}
		return methods;
	}
}
