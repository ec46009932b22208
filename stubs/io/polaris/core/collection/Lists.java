// Stand-in for the maker's io.polaris.core.collection.Lists (not published here): only the members this library calls.
package io.polaris.core.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lists {

	@SafeVarargs
	public static <T> List<T> asList(T... elements) {
		return new ArrayList<>(Arrays.asList(elements));
	}
}
