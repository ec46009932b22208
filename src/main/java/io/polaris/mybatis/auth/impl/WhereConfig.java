/*
 * Where column and expression; the alias placeholder defaults to "$T.".
 */
package io.polaris.mybatis.auth.impl;

import lombok.Data;

@Data
public class WhereConfig {
	private String column;
	private String expression;
	private String expressionTableAliasPlaceholder = "$T.";
}
