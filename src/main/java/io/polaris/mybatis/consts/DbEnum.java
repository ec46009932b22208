/*
 * Contract for enums exposing a non-null, serializable code value.
 */
package io.polaris.mybatis.consts;

import java.io.Serializable;

import javax.annotation.Nonnull;

public interface DbEnum<V extends Serializable> {
    @Nonnull
    V getCode();
}
