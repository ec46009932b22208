// Stand-in for the maker's io.polaris.core.collection.Iterables (not published here): only the members this library calls.
package io.polaris.core.collection;

public class Iterables {

	public static boolean isNotEmpty(Iterable<?> iterable) {
		return iterable != null && iterable.iterator().hasNext();
	}
}
