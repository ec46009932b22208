/*
 * Lombok-generated accessors; a new scope starts enabled, with empty where and select configs.
 */
package io.polaris.mybatis.auth.impl;

import lombok.Data;

@Data
public class ScopeConfig {
	private boolean enabled = true;
	private WhereConfig where = new WhereConfig();
	private SelectConfig select = new SelectConfig();
}
