/*
 * SPI contract for data-permission settings: whether a scope applies to a table, a global scope
 * set and the relation that joins it (OR unless overridden), and a switch for the MyBatis
 * interceptor.
 */
package io.polaris.mybatis.auth;

import io.polaris.core.spi.Spi;
import io.polaris.core.spi.SpiLoadable;
import io.polaris.mybatis.auth.consts.DataScopeRelation;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * 数据权限配置器
 */
@Spi("数据权限配置")
public interface DataAuthConfigurator extends SpiLoadable {

    /**
     * 数据权限是否启用
     */
    boolean isScopeEnabled(String tableName, String scopeName);

    default DataScopeRelation getGlobalRelation() {
        return DataScopeRelation.OR;
    }

    /**
     * Must not return null; an empty set stands for no global scopes.
     */
    @Nonnull
    Set<String> getGlobalScopes();

    /**
     * 是否启用 mybatis 拦截器实现数据权限
     */
    boolean isMybatisInterceptorEnabled();


}
