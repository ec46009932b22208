/*
 * Covers annotations that adjust statements after they are built. @DynamicUseGeneratedKeys copies
 * generated ids back into the arguments, and @DynamicResultMapping adds result mappings for the
 * returned entity, here routing nick_name through UpperCaseTypeHandler. The second test shows what
 * registering a mapper again does: a plain second add fails, while the forcible forms rebuild one
 * method's statement or all of them in the Configuration an open session uses.
 */
package io.polaris.mybatis.enhance;

import io.polaris.mybatis.TestDb;
import io.polaris.mybatis.UpperCaseTypeHandler;
import io.polaris.mybatis.User;
import io.polaris.mybatis.annotation.AutoMapper;
import io.polaris.mybatis.annotation.DynamicResultMapping;
import io.polaris.mybatis.annotation.DynamicUseGeneratedKeys;
import io.polaris.mybatis.consts.AutoMapperType;
import io.polaris.mybatis.mapper.EntityMapper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.binding.BindingException;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.type.JdbcType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Generated keys, dynamic result mappings and registering a mapper again.
 */
public class DynamicMappingTest {

	public interface DynamicMapper extends EntityMapper<User> {
		/**
		 * The argument named _e receives the generated id.
		 */
		@AutoMapper(type = AutoMapperType.insertEntity)
		@DynamicUseGeneratedKeys("_e")
		int insertEntity(@Param("_e") User user);

		/**
		 * With no name given, the single User parameter receives the id, so bob gets 2 after ann's
		 * 1.
		 */
		@Insert("INSERT INTO t_user (name, nick_name) VALUES (#{name}, #{nickName})")
		@DynamicUseGeneratedKeys
		int insertPlain(User user);

		/**
		 * This runs the same query as selectUnmapped and differs only in the dynamic mapping,
		 * which is why its nickNames come back in upper case.
		 */
		@AutoMapper(type = AutoMapperType.selectEntity)
		@DynamicResultMapping
		List<User> selectMapped(@Param("_w") User where, @Param("_o") String orderBy);

		@AutoMapper(type = AutoMapperType.selectEntity)
		List<User> selectUnmapped(@Param("_w") User where, @Param("_o") String orderBy);

		/**
		 * useColumnName maps each column by its own name, so id and name are still filled even
		 * though the SQL is written by hand.
		 */
		@Select("SELECT * FROM t_user ORDER BY id")
		@DynamicResultMapping(useColumnName = true)
		List<User> selectByColumnNames();

		/**
		 * This method is not called here; it is added only so that its result mappings can be
		 * inspected.
		 */
		@Select("SELECT 1")
		@DynamicResultMapping(useColumnName = true, columnPrefix = "u_")
		List<User> selectPrefixed();

		@AutoMapper(type = AutoMapperType.countEntity)
		long countEntity(@Param("_w") User where);
	}

	private static List<String> nickNames(List<User> users) {
		return users.stream().map(User::getNickName).collect(Collectors.toList());
	}

	private static User user(String name) {
		User user = User.of(name, null);
		user.setNickName(name.toLowerCase());
		return user;
	}

	@Test
	void generatedKeysAndResultMappings() {
		Configuration configuration = TestDb.newConfiguration();
		MapperRegistryHelper.of(configuration).addMapper(DynamicMapper.class);
		try (SqlSession session = TestDb.open(configuration)) {
			DynamicMapper mapper = session.getMapper(DynamicMapper.class);
			User ann = user("Ann");
			User bob = user("Bob");
			mapper.insertEntity(ann);
			mapper.insertPlain(bob);
			assertEquals(Long.valueOf(1), ann.getId());
			assertEquals(Long.valueOf(2), bob.getId());

			// Without the dynamic mapping, nick_name is read as stored, in lower case.
			assertEquals(Arrays.asList("ann", "bob"), nickNames(mapper.selectUnmapped(new User(), "id")));
			assertEquals(Arrays.asList("ANN", "BOB"), nickNames(mapper.selectMapped(new User(), "id")));
			List<User> byColumnNames = mapper.selectByColumnNames();
			assertEquals(Arrays.asList("ANN", "BOB"), nickNames(byColumnNames));
			assertEquals(Long.valueOf(2), byColumnNames.get(1).getId());
			assertEquals("Bob", byColumnNames.get(1).getName());
		}
		List<ResultMapping> mappings = configuration.getMappedStatement(DynamicMapper.class.getName() + ".selectPrefixed")
			.getResultMaps().get(0).getResultMappings();
		// The mappings list nick_name before id, each read with the u_ prefix; nick_name is
		// VARCHAR and uses the upper-casing handler.
		assertEquals(Arrays.asList("nick_name", "id"), mappings.stream().map(ResultMapping::getColumn).collect(Collectors.toList()));
		assertEquals("u_", mappings.get(0).getColumnPrefix());
		assertEquals(JdbcType.VARCHAR, mappings.get(0).getJdbcType());
		assertEquals(UpperCaseTypeHandler.class, mappings.get(0).getTypeHandler().getClass());
		// The id property is registered as an id mapping rather than a plain one.
		assertEquals("id", configuration.getMappedStatement(DynamicMapper.class.getName() + ".selectMapped")
			.getResultMaps().get(0).getIdResultMappings().get(0).getProperty());
	}

	@Test
	void registeringAgain() throws Exception {
		Configuration configuration = TestDb.newConfiguration();
		MapperRegistryHelper helper = MapperRegistryHelper.of(configuration);
		helper.addMapper(DynamicMapper.class);
		assertSame(DynamicMapper.class, helper.getMapperProxyFactory(DynamicMapper.class).getMapperInterface());
		// A second plain add is refused with a BindingException.
		assertThrows(BindingException.class, () -> helper.addMapper(DynamicMapper.class));
		String countId = DynamicMapper.class.getName() + ".countEntity";
		String selectId = DynamicMapper.class.getName() + ".selectUnmapped";
		MappedStatement select = configuration.getMappedStatement(selectId);
		// Removing the count statement makes the proxy call fail until the statement is rebuilt.
		ConfigurationHelper.of(configuration).removeMappedStatement(countId);
		try (SqlSession session = TestDb.open(configuration)) {
			DynamicMapper mapper = session.getMapper(DynamicMapper.class);
			assertThrows(PersistenceException.class, () -> mapper.countEntity(new User()));

			// Forcing a single method rebuilds only its statement, so the select statement stays
			// the same instance.
			helper.addMapperForcibly(DynamicMapper.class.getMethod("countEntity", User.class));
			mapper.insertEntity(user("Ann"));
			assertEquals(1, mapper.countEntity(new User()));
			assertSame(select, configuration.getMappedStatement(selectId));

			// Forcing the whole interface rebuilds every statement, so the select is a new
			// instance. The mapper obtained earlier still works, and a null orderBy is accepted.
			helper.addMapperForcibly(DynamicMapper.class);
			assertNotSame(select, configuration.getMappedStatement(selectId));
			assertEquals(Arrays.asList("ann"), nickNames(mapper.selectUnmapped(new User(), null)));
			assertEquals(Arrays.asList("ANN"), nickNames(mapper.selectMapped(new User(), null)));
		}
	}
}
