// Stand-in for the maker's io.polaris.core.tuple.Ref (not published here): only the members this library calls.
package io.polaris.core.tuple;

public class Ref<T> {
	private final T value;

	private Ref(T value) {
		this.value = value;
	}

	public static <T> Ref<T> of(T value) {
		return new Ref<>(value);
	}

	public T get() {
		return value;
	}
}
