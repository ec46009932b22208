// Stand-in for the maker's io.polaris.core.spi.SpiLoadable (not published here): a marker interface.
package io.polaris.core.spi;

public interface SpiLoadable {
}
