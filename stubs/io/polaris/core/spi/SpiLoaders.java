// Stand-in for the maker's io.polaris.core.spi.SpiLoaders (not published here): only the members this library calls.
package io.polaris.core.spi;

public class SpiLoaders {

	public static <T> SpiLoader<T> load(Class<T> type) {
		return new SpiLoader<>(type);
	}
}
