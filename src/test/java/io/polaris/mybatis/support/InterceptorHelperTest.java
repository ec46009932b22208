package io.polaris.mybatis.support;

import io.polaris.mybatis.TestDb;
import io.polaris.mybatis.User;
import io.polaris.mybatis.annotation.AutoMapper;
import io.polaris.mybatis.annotation.MapperParam;
import io.polaris.mybatis.consts.AutoMapperType;
import io.polaris.mybatis.enhance.MapperRegistryHelper;
import io.polaris.mybatis.mapper.EntityMapper;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.executor.statement.BaseStatementHandler;
import org.apache.ibatis.executor.statement.RoutingStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both InterceptorHelper versions, used from a user's interceptor on StatementHandler.
 */
public class InterceptorHelperTest {

	public interface CountMapper extends EntityMapper<User> {
		@AutoMapper(type = AutoMapperType.countEntity)
		long countEntity(@MapperParam.Where User where);
	}

	public interface Overloaded {
		void find(int id);

		void find(String name);
	}

	@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
	public static class Capturing implements Interceptor {
		private final List<Object> seen = new ArrayList<>();

		@Override
		public Object intercept(Invocation invocation) throws Throwable {
			RoutingStatementHandler handler = (RoutingStatementHandler) invocation.getTarget();
			StatementHandler delegate = InterceptorHelper.instance().getDelegate(handler);
			seen.add(delegate);
			seen.add(io.polaris.mybatis.interceptor.InterceptorHelper.instance().getDelegate(handler));
			MappedStatement ms = InterceptorHelper.instance().getMappedStatement((BaseStatementHandler) delegate);
			seen.add(ms);
			seen.add(io.polaris.mybatis.interceptor.InterceptorHelper.instance().getMappedStatement((BaseStatementHandler) delegate));
			seen.add(InterceptorHelper.instance().getAdditionalParameters(delegate.getBoundSql()));
			seen.add(io.polaris.mybatis.interceptor.InterceptorHelper.instance().getAdditionalParameters(delegate.getBoundSql()));
			seen.add(InterceptorHelper.instance().getStatementMethod(ms.getId()));
			return invocation.proceed();
		}
	}

	@Test
	void readsTheHandlersFromAnInterceptor() throws Exception {
		Configuration configuration = TestDb.newConfiguration();
		Capturing capturing = new Capturing();
		configuration.addInterceptor(capturing);
		MapperRegistryHelper.of(configuration).addMapper(CountMapper.class);
		try (SqlSession session = TestDb.open(configuration)) {
			assertEquals(0, session.getMapper(CountMapper.class).countEntity(User.of("ann", null)));
		}
		List<Object> seen = capturing.seen;
		assertSame(seen.get(0), seen.get(1));
		assertEquals(CountMapper.class.getName() + ".countEntity", ((MappedStatement) seen.get(2)).getId());
		assertSame(seen.get(2), seen.get(3));
		assertTrue(((Map<?, ?>) seen.get(4)).containsValue("ann"));
		assertSame(seen.get(4), seen.get(5));
		Method method = CountMapper.class.getMethod("countEntity", User.class);
		assertEquals(method, seen.get(6));
		assertSame(seen.get(6), InterceptorHelper.instance().getStatementMethod(CountMapper.class.getName() + ".countEntity"));
	}

	@Test
	void unknownOrOverloadedStatementsHaveNoMethod() {
		assertNull(InterceptorHelper.instance().getStatementMethod("no.such.Mapper.find"));
		assertNull(InterceptorHelper.instance().getStatementMethod(Overloaded.class.getName() + ".find"));
		assertNull(InterceptorHelper.instance().getStatementMethod("noDot"));
	}
}
