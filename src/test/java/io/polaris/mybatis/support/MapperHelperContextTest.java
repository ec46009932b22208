package io.polaris.mybatis.support;

import java.util.Collections;
import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Values bound to a parameter object reach one BoundSql of that object, once.
 */
public class MapperHelperContextTest {

	@Test
	void boundValuesReachTheBoundSqlOfTheirObjectOnce() {
		Configuration configuration = new Configuration();
		Object parameter = new Object();
		Map<String, Object> bound = MapperHelperContext.bindAdditionalParameters(parameter);
		bound.put("k", 1);
		assertSame(bound, MapperHelperContext.bindAdditionalParameters(parameter));

		BoundSql ofAnother = new BoundSql(configuration, "SELECT 1", Collections.emptyList(), new Object());
		MapperHelperContext.enhanceBoundSql(ofAnother);
		assertFalse(ofAnother.hasAdditionalParameter("k"));

		BoundSql boundSql = new BoundSql(configuration, "SELECT 1", Collections.emptyList(), parameter);
		MapperHelperContext.enhanceBoundSql(boundSql);
		assertEquals(1, boundSql.getAdditionalParameter("k"));

		BoundSql again = new BoundSql(configuration, "SELECT 1", Collections.emptyList(), parameter);
		MapperHelperContext.enhanceBoundSql(again);
		assertFalse(again.hasAdditionalParameter("k"));
	}
}
