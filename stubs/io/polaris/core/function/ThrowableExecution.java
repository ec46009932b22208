// Stand-in for the maker's io.polaris.core.function.ThrowableExecution (not published here).
package io.polaris.core.function;

@FunctionalInterface
public interface ThrowableExecution {
	void execute() throws Throwable;
}
