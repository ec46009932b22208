// Stand-in for the maker's io.polaris.core.function.ThrowableSupplier (not published here).
package io.polaris.core.function;

@FunctionalInterface
public interface ThrowableSupplier<V> {
	V get() throws Throwable;
}
