package io.polaris.mybatis.enhance;

import io.polaris.mybatis.TestDb;
import io.polaris.mybatis.User;
import io.polaris.mybatis.annotation.AutoMapper;
import io.polaris.mybatis.annotation.MapperParam;
import io.polaris.mybatis.consts.AutoMapperType;
import io.polaris.mybatis.mapper.EntityMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.builder.BuilderException;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

import static io.polaris.mybatis.TestDb.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Which argument plays which role, and which AutoMapper serves the database.
 */
public class BindingKeyTest {

	public interface KeyMapper extends EntityMapper<User> {
		@AutoMapper(type = AutoMapperType.insertEntity)
		int insertEntity(@MapperParam.Entity User user);

		@AutoMapper(type = AutoMapperType.selectEntityById)
		User selectEntityById(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.selectEntity)
		@MapperParam(where = "cond", orderBy = "sort")
		List<User> selectByMethodKeys(@Param("cond") User cond, @Param("sort") String sort);

		@AutoMapper(type = AutoMapperType.selectEntity)
		List<User> selectByMarkers(@MapperParam.Where User cond, @MapperParam.OrderBy String sort);

		@AutoMapper(type = AutoMapperType.updateEntityById)
		int updateColumns(@Param("_e") User user, @Param("_ic") String[] include, @Param("_xc") List<String> exclude,
						  @Param("_iec") String[] includeEmpty);

		@AutoMapper(type = AutoMapperType.updateEntityById)
		int updateAllEmpty(@MapperParam.Entity User user, @MapperParam.IncludeAllEmpty Boolean all,
						   @MapperParam.ExcludeColumns String[] exclude);

		@AutoMapper(type = AutoMapperType.countEntity)
		long countWhere(@Param("_w") User where, @Param("_w_iec") String[] includeEmpty, @Param("_w_ic") String[] include);

		@AutoMapper(type = AutoMapperType.countEntity)
		long countRegistered(@Param("x") User where);

		@AutoMapper(type = AutoMapperType.countEntity)
		long countByMap(@MapperParam.Where Map<String, Object> where);

		@AutoMapper(type = AutoMapperType.countEntity)
		long countByKeys(Map<String, Object> keys);
	}

	public interface DatabaseMapper extends EntityMapper<User> {
		@AutoMapper(type = AutoMapperType.insertEntity)
		int insertEntity(@Param("_e") User user);

		/**
		 * The h2 annotation applies when the databaseId is h2; the one without a databaseId serves
		 * mysql and a null id.
		 */
		@AutoMapper(databaseId = "h2", type = AutoMapperType.countEntityDirect)
		@AutoMapper(type = AutoMapperType.countEntityExceptLogicDeleted)
		long count(@Param("_w") User where);
	}

	public interface ConflictMapper extends EntityMapper<User> {
		@AutoMapper(databaseId = "h2", type = AutoMapperType.countEntity)
		@AutoMapper(databaseId = "h2", type = AutoMapperType.countEntityDirect)
		long count(@Param("_w") User where);
	}

	@Test
	void bindingKeys() throws Exception {
		Configuration configuration = TestDb.newConfiguration();
		MapperRegistryHelper.of(configuration).addMapper(KeyMapper.class);
		try (SqlSession session = TestDb.open(configuration)) {
			KeyMapper mapper = session.getMapper(KeyMapper.class);
			for (String name : new String[]{"ann", "bob", "cid"}) {
				// This gives ann age 20, bob 21 and cid 22, stored as ids 1, 2 and 3.
				User user = User.of(name, 20 + name.charAt(0) - 'a');
				user.setNickName(name + "!");
				assertEquals(1, mapper.insertEntity(user));
			}
			// The null name is skipped, so age 21 alone picks bob, and sort becomes the ORDER BY.
			assertEquals(Collections.singletonList("bob"), names(mapper.selectByMethodKeys(User.of(null, 21), "name")));
			assertEquals(Arrays.asList("cid", "bob", "ann"), names(mapper.selectByMarkers(new User(), "id DESC")));

			User changed = User.of("x", 99);
			changed.setId(1L);
			// age is both included and excluded and stays 20, so exclusion wins. nickName is null
			// but listed as include-empty, so it is written as NULL.
			assertEquals(1, mapper.updateColumns(changed, new String[]{"name", "age", "nickName"}, Collections.singletonList("age"), new String[]{"nickName"}));
			User ann = mapper.selectEntityById(User.id(1));
			assertEquals("x", ann.getName());
			assertEquals(Integer.valueOf(20), ann.getAge());
			assertNull(ann.getNickName());

			User emptied = User.of("y", null);
			emptied.setId(2L);
			// With all empty columns included, the null age and null nickName are written; deleted
			// is excluded from the update.
			assertEquals(1, mapper.updateAllEmpty(emptied, true, new String[]{"deleted"}));
			User bob = mapper.selectEntityById(User.id(2));
			assertEquals("y", bob.getName());
			assertNull(bob.getAge());
			assertNull(bob.getNickName());

			// After the two updates only cid keeps a nickName. Listing nickName as include-empty
			// turns its null into a condition, which matches ann and bob and gives 2.
			assertEquals(2, mapper.countWhere(new User(), new String[]{"nickName"}, null));
			// Only age is used as a condition, so the name zed is ignored and age 22 matches cid.
			assertEquals(1, mapper.countWhere(User.of("zed", 22), null, new String[]{"age"}));

			assertEquals(1, mapper.countByMap(Collections.singletonMap("name", "cid")));
			// A lone unannotated Map is read as the parameter map itself, so its _w entry supplies
			// the where.
			assertEquals(1, mapper.countByKeys(Collections.singletonMap("_w", Collections.singletonMap("name", "cid"))));

			// x is not yet a where key, so no condition applies and all 3 rows are counted.
			assertEquals(3, mapper.countRegistered(User.of("cid", null)));
			BindingKeyDefinition definition = new BindingKeyDefinition();
			definition.setWhere(new String[]{"x"});
			// The definition is registered after the statement has already run, and the next call
			// picks it up without adding the mapper again, so only cid is counted.
			EnhancedAutoMapperHelper.registerBindingKeyDefinition(KeyMapper.class.getMethod("countRegistered", User.class), definition);
			assertEquals(1, mapper.countRegistered(User.of("cid", null)));
		}
	}

	@Test
	void databaseSpecificAutoMapper() {
		for (String databaseId : new String[]{"h2", "mysql", null}) {
			Configuration configuration = TestDb.newConfiguration();
			configuration.setDatabaseId(databaseId);
			MapperRegistryHelper.of(configuration).addMapper(DatabaseMapper.class);
			try (SqlSession session = TestDb.open(configuration)) {
				DatabaseMapper mapper = session.getMapper(DatabaseMapper.class);
				User deleted = User.of("ann", 1);
				deleted.setDeleted(true);
				mapper.insertEntity(deleted);
				mapper.insertEntity(User.of("bob", 2));
				// On h2 the direct count includes the logically deleted ann and gives 2; on mysql
				// and with no id the except-logic-deleted count gives 1. The databaseId serves as
				// the failure message.
				assertEquals("h2".equals(databaseId) ? 2 : 1, mapper.count(new User()), String.valueOf(databaseId));
			}
		}
		Configuration configuration = TestDb.newConfiguration();
		configuration.setDatabaseId("h2");
		// The conflict is detected while the mapper is being added, before any session is opened.
		BuilderException e = assertThrows(BuilderException.class, () -> MapperRegistryHelper.of(configuration).addMapper(ConflictMapper.class));
		assertTrue(e.getMessage().contains("Detected conflicting annotations"), e.getMessage());
	}
}
