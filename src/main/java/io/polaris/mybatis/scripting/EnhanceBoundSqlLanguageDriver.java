/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package io.polaris.mybatis.scripting;

public interface EnhanceBoundSqlLanguageDriver {

}
