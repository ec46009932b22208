/*
 * Holds one table's ScopeConfig objects keyed by scope name; adding under an existing name
 * replaces it, and getScopeConfig returns null for an unknown name.
 */
package io.polaris.mybatis.auth.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableConfig {

	private final Map<String, ScopeConfig> scopes = new ConcurrentHashMap<>();

	public void addScopeConfig(String scopeName, ScopeConfig scopeConfig) {
		this.scopes.put(scopeName, scopeConfig);
	}

	public ScopeConfig getScopeConfig(String scopeName) {
		return this.scopes.get(scopeName);
	}

	public void removeScopeConfig(String scopeName) {
		this.scopes.remove(scopeName);
	}
}
