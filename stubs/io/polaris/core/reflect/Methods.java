// Stand-in for the maker's io.polaris.core.reflect.Methods (not published here): only the members this library calls.
package io.polaris.core.reflect;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

public class Methods {

	/** A getter of a private field, of exact type (O)F so that callers may use invokeExact. */
	public static <O, F> MethodHandle findPrivateGetter(Class<O> clazz, String name, Class<F> fieldType) throws ReflectiveOperationException {
		Field field = Reflects.getField(clazz, name);
		if (field == null) {
			throw new NoSuchFieldException(clazz.getName() + "." + name);
		}
		Reflects.setAccessible(field);
		return MethodHandles.lookup().unreflectGetter(field).asType(MethodType.methodType(fieldType, clazz));
	}
}
