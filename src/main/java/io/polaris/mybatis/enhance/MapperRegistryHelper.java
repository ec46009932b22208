/*
 * Thin facade that routes mapper registration and proxy-factory lookups to an
 * EnhancedMapperRegistry. It is built from a Configuration's registry or from a given registry.
 */
package io.polaris.mybatis.enhance;

import java.lang.reflect.Method;

import org.apache.ibatis.binding.MapperProxyFactory;
import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.session.Configuration;

public class MapperRegistryHelper {
    private final EnhancedMapperRegistry mapperRegistry;

    public static MapperRegistryHelper of(Configuration configuration) {
        return new MapperRegistryHelper(configuration.getMapperRegistry());
    }

    public static MapperRegistryHelper of(MapperRegistry mapperRegistry) {
        return new MapperRegistryHelper(mapperRegistry);
    }

    private MapperRegistryHelper(MapperRegistry mapperRegistry) {
        // An enhanced registry is reused as is, and a plain one is wrapped, so every call below
        // goes through the enhanced API.
        this.mapperRegistry = mapperRegistry instanceof EnhancedMapperRegistry ? (EnhancedMapperRegistry)mapperRegistry : new EnhancedMapperRegistry(mapperRegistry);
    }

    /**
     * Forcible registration comes only from the enhanced registry; plain MapperRegistry has no
     * such method.
     */
    public void addMapperForcibly(Class<?> type) {
        this.mapperRegistry.addMapperForcibly(type);
    }

    public void addMapperForcibly(Method method) {
        this.mapperRegistry.addMapperForcibly(method);
    }

    public <T> void addMapper(Class<T> type) {
        this.mapperRegistry.addMapper(type);
    }

    public <T> MapperProxyFactory<T> getMapperProxyFactory(Class<T> type) {
        return this.mapperRegistry.getMapperProxyFactory(type);
    }
}
