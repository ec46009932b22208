// Stand-in for the maker's io.polaris.core.tuple.Tuple2 (not published here): only the members this library calls.
package io.polaris.core.tuple;

import java.util.Objects;

/**
 * Holds two values in final fields, and compares and hashes a pair by both values.
 */
public class Tuple2<A, B> {
	private final A first;
	private final B second;

	public Tuple2(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Tuple2<A, B> of(A first, B second) {
		return new Tuple2<>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tuple2)) {
			return false;
		}
		Tuple2<?, ?> other = (Tuple2<?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
