// Stand-in for the maker's io.polaris.core.lang.Types (not published here): only the members this library calls.
package io.polaris.core.lang;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public class Types {

	/** The raw class of a type; a variable or wildcard gives the class of its first upper bound. */
	public static Class<?> getClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return getClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof GenericArrayType) {
			Class<?> component = getClass(((GenericArrayType) type).getGenericComponentType());
			return component == null ? null : java.lang.reflect.Array.newInstance(component, 0).getClass();
		}
		if (type instanceof TypeVariable) {
			return getClass(((TypeVariable<?>) type).getBounds()[0]);
		}
		if (type instanceof WildcardType) {
			return getClass(((WildcardType) type).getUpperBounds()[0]);
		}
		return null;
	}
}
