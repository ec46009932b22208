// Stand-in for the maker's io.polaris.core.annotation.Internal (not published here): a marker.
package io.polaris.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
