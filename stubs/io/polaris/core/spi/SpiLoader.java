// Stand-in for the maker's io.polaris.core.spi.SpiLoader (not published here): services read by java.util.ServiceLoader.
package io.polaris.core.spi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public class SpiLoader<T> implements Iterable<Service<T>> {
	private final List<Service<T>> services = new ArrayList<>();

	SpiLoader(Class<T> type) {
		for (T instance : ServiceLoader.load(type, Thread.currentThread().getContextClassLoader())) {
			services.add(new Service<>(instance));
		}
	}

	@Override
	public Iterator<Service<T>> iterator() {
		return services.iterator();
	}

	/** The first service not marked SpiDefault, else the default one, else null. */
	public T getSingleton() {
		T fallback = null;
		for (Service<T> service : services) {
			T instance = service.getSingleton();
			if (!instance.getClass().isAnnotationPresent(SpiDefault.class)) {
				return instance;
			}
			if (fallback == null) {
				fallback = instance;
			}
		}
		return fallback;
	}
}
