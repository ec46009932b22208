package io.polaris.mybatis.mapper;

/**
 * Marks a mapper interface whose type argument names its entity.
 *
 * @param <E> the entity type
 */
public interface EntityMapper<E> {

}
