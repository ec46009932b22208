// Stand-in for the maker's io.polaris.core.collection.ObjectArrays (not published here): only the members this library calls.
package io.polaris.core.collection;

public class ObjectArrays {

	public static boolean isNotEmpty(Object[] array) {
		return array != null && array.length > 0;
	}
}
