/*
 * SPI contract with a single method that returns the DataAuthEnv to apply.
 */
package io.polaris.mybatis.auth;

import io.polaris.core.spi.Spi;
import io.polaris.core.spi.SpiLoadable;

/**
 * 数据权限环境提供
 */
@Spi("数据权限上下文")
public interface DataAuthEnvProvider extends SpiLoadable {
    DataAuthEnv getDataAuthEnv();
}
