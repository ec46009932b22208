// Stand-in for the maker's io.polaris.core.spi.Service (not published here): one loaded implementation.
package io.polaris.core.spi;

public class Service<T> {
	private final T instance;

	Service(T instance) {
		this.instance = instance;
	}

	public T getSingleton() {
		return instance;
	}
}
