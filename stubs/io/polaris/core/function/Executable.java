// Stand-in for the maker's io.polaris.core.function.Executable (not published here).
package io.polaris.core.function;

@FunctionalInterface
public interface Executable {
	void execute() throws Exception;
}
