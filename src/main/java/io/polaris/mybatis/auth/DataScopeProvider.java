/*
 * SPI contract for a named data scope that gives a row condition per table and decides whether a
 * column may be selected.
 */
package io.polaris.mybatis.auth;

import io.polaris.core.spi.Spi;
import io.polaris.core.spi.SpiLoadable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Spi("数据权限实现")
public interface DataScopeProvider extends SpiLoadable {

    String name();

    String where(@Nonnull String tableName, @Nullable String tableAlias);

    boolean select(@Nonnull String tableName, String columnName);
}
