/*
 * Delegates each DataAuthConfigurator query to one shared MemoryDataAuthConfigurator, so every
 * instance reads the same in-memory settings. The nested holder class builds that object lazily on
 * first access, and JVM class initialisation makes it be created once even under concurrent first
 * calls.
 */
package io.polaris.mybatis.auth.impl;

import io.polaris.core.spi.SpiDefault;
import io.polaris.mybatis.auth.DataAuthConfigurator;

import java.util.Set;

import javax.annotation.Nonnull;

@SpiDefault
public class DefaultDataAuthConfigurator implements DataAuthConfigurator {

	private static final class MemoryConfiguratorHolder {
		static final MemoryDataAuthConfigurator memoryConfigurator = new MemoryDataAuthConfigurator();
	}

	/**
	 * Callers use this shared instance to add table configs or change the interceptor flag, and
	 * the change is seen by every DefaultDataAuthConfigurator.
	 */
	public static MemoryDataAuthConfigurator memoryConfigurator() {
		return MemoryConfiguratorHolder.memoryConfigurator;
	}

	public DefaultDataAuthConfigurator() {

	}

	@Override
	public boolean isScopeEnabled(String tableName, String scopeName) {
		return memoryConfigurator().isScopeEnabled(tableName, scopeName);
	}

	@Nonnull
	@Override
	public Set<String> getGlobalScopes() {
		return memoryConfigurator().getGlobalScopes();
	}

	@Override
	public boolean isMybatisInterceptorEnabled() {
		return memoryConfigurator().isMybatisInterceptorEnabled();
	}
}
