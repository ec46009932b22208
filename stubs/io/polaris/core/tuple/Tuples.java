// Stand-in for the maker's io.polaris.core.tuple.Tuples (not published here): only the members this library calls.
package io.polaris.core.tuple;

public class Tuples {

	public static <A, B> Tuple2<A, B> of(A first, B second) {
		return Tuple2.of(first, second);
	}
}
