/*
 * Runs each entity statement kind against a User table through mappers added with
 * MapperRegistryHelper. UserMapper gets its entity from EntityMapper<User>, LogicUserMapper and
 * LogicBaseMapper from @MapperEntity, and NoEntityMapper only from one method's entity attribute.
 * The logic-delete test marks rows as deleted, compares direct, except-logic-deleted and
 * flag-controlled reads over the same five rows, and shows where the @WithLogicDeleted flag is
 * taken from. The last test shows the exists statement switching form for one call when
 * MapperHelperContext says so.
 */
package io.polaris.mybatis.enhance;

import io.polaris.mybatis.TestDb;
import io.polaris.mybatis.User;
import io.polaris.mybatis.annotation.AutoMapper;
import io.polaris.mybatis.annotation.MapperEntity;
import io.polaris.mybatis.annotation.WithLogicDeleted;
import io.polaris.mybatis.consts.AutoMapperType;
import io.polaris.mybatis.mapper.EntityMapper;
import io.polaris.mybatis.support.MapperHelperContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

import static io.polaris.mybatis.TestDb.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Entity CRUD, logic delete and the exists form, through registered mappers.
 */
public class EntityMapperTest {

	public interface UserMapper extends EntityMapper<User> {
		@AutoMapper(type = AutoMapperType.insertEntity)
		int insertEntity(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.selectEntityById)
		User selectEntityById(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.selectEntity)
		List<User> selectEntity(@Param("_w") User where, @Param("_o") String orderBy);

		@AutoMapper(type = AutoMapperType.countEntity)
		long countEntity(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.existsEntity)
		boolean existsEntity(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.existsEntity)
		int existsEntityRaw(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.existsEntityById)
		boolean existsEntityById(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.updateEntityById)
		int updateEntityById(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.updateEntityByAny)
		int updateEntityByAny(@Param("_e") User values, @Param("_w") User where);

		@AutoMapper(type = AutoMapperType.deleteEntityById)
		int deleteEntityById(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.deleteEntityByAny)
		int deleteEntityByAny(@Param("_w") User where);
	}

	/**
	 * This type-level flag reaches only the methods declared in this interface, as
	 * countByDeclaringType shows; LogicUserMapper's own methods do not get it.
	 */
	@WithLogicDeleted
	@MapperEntity(entity = User.class)
	public interface LogicBaseMapper {
		@AutoMapper(type = AutoMapperType.countEntity)
		long countByDeclaringType(@Param("_w") User where);
	}

	@MapperEntity(entity = User.class)
	public interface LogicUserMapper extends LogicBaseMapper {
		@AutoMapper(type = AutoMapperType.insertEntity)
		int insertEntity(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.logicDeleteEntityById)
		int logicDeleteEntityById(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.logicDeleteEntityByAny)
		int logicDeleteEntityByAny(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.directDeleteEntityById)
		int directDeleteEntityById(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.directDeleteEntityByAny)
		int directDeleteEntityByAny(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.deleteEntityById)
		@WithLogicDeleted
		int deleteEntityById(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.selectEntityDirect)
		List<User> selectEntityDirect(@Param("_w") User where, @Param("_o") String orderBy);

		@AutoMapper(type = AutoMapperType.selectEntityExceptLogicDeleted)
		List<User> selectEntityExceptLogicDeleted(@Param("_w") User where, @Param("_o") String orderBy);

		@AutoMapper(type = AutoMapperType.selectEntityByIdDirect)
		User selectEntityByIdDirect(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.selectEntityByIdExceptLogicDeleted)
		User selectEntityByIdExceptLogicDeleted(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.countEntityDirect)
		long countEntityDirect(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.countEntityExceptLogicDeleted)
		long countEntityExceptLogicDeleted(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.existsEntityDirect)
		boolean existsEntityDirect(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.existsEntityExceptLogicDeleted)
		boolean existsEntityExceptLogicDeleted(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.existsEntityByIdDirect)
		boolean existsEntityByIdDirect(@Param("_e") User user);

		@AutoMapper(type = AutoMapperType.existsEntityByIdExceptLogicDeleted)
		boolean existsEntityByIdExceptLogicDeleted(@Param("_e") User user);

		/**
		 * _w_ld binds the logic-deleted flag for each call; null leaves the choice to the
		 * annotations.
		 */
		@AutoMapper(type = AutoMapperType.countEntity)
		long countPlain(@Param("_w") User where, @Param("_w_ld") Boolean withLogicDeleted);

		@AutoMapper(type = AutoMapperType.countEntity)
		@WithLogicDeleted
		long countByMethod(@Param("_w") User where);
	}

	/**
	 * No entity is declared here, yet calls through this interface work like those of its parent.
	 */
	@WithLogicDeleted
	public interface TypeLogicMapper extends LogicUserMapper {
	}

	public interface NoEntityMapper {
		@AutoMapper(type = AutoMapperType.countEntity)
		long countEntity(@Param("_w") User where);

		@AutoMapper(type = AutoMapperType.countEntity, entity = User.class)
		long countNamed(@Param("_w") User where);
	}

	@Test
	void entityCrud() {
		Configuration configuration = TestDb.newConfiguration();
		MapperRegistryHelper.of(configuration).addMapper(UserMapper.class);
		try (SqlSession session = TestDb.open(configuration)) {
			UserMapper mapper = session.getMapper(UserMapper.class);
			// Ids 1, 2 and 3 go to ann aged 30, bob aged 25 and cid aged 30.
			assertEquals(1, mapper.insertEntity(User.of("ann", 30)));
			mapper.insertEntity(User.of("bob", 25));
			mapper.insertEntity(User.of("cid", 30));

			assertEquals("bob", mapper.selectEntityById(User.id(2)).getName());
			assertNull(mapper.selectEntityById(User.id(9)));
			// Age 30 matches ann and cid, and name DESC puts cid first.
			assertEquals(Arrays.asList("cid", "ann"), names(mapper.selectEntity(User.of(null, 30), "name DESC")));
			assertEquals(3, mapper.countEntity(new User()));
			assertEquals(2, mapper.countEntity(User.of(null, 30)));
			assertTrue(mapper.existsEntity(User.of("bob", null)));
			// Non-null fields are combined with AND, so bob with age 30 matches nothing.
			assertFalse(mapper.existsEntity(User.of("bob", 30)));
			assertTrue(mapper.existsEntityById(User.id(3)));
			assertFalse(mapper.existsEntityById(User.id(4)));

			User bob = User.of("bobby", null);
			bob.setId(2L);
			// The update skips the null age, so bob keeps 25.
			assertEquals(1, mapper.updateEntityById(bob));
			assertEquals(Integer.valueOf(25), mapper.selectEntityById(User.id(2)).getAge());
			assertEquals("bobby", mapper.selectEntityById(User.id(2)).getName());
			// This sets age 31 on both age-30 rows, ann and cid.
			assertEquals(2, mapper.updateEntityByAny(User.of(null, 31), User.of(null, 30)));
			assertEquals(2, mapper.countEntity(User.of(null, 31)));

			assertEquals(1, mapper.deleteEntityById(User.id(1)));
			// ann is already gone, so only cid has age 31.
			assertEquals(1, mapper.deleteEntityByAny(User.of(null, 31)));
			assertEquals(Collections.singletonList("bobby"), names(mapper.selectEntity(new User(), null)));
		}
	}

	@Test
	void mapperWithoutEntityFails() {
		Configuration configuration = TestDb.newConfiguration();
		MapperRegistryHelper.of(configuration).addMapper(NoEntityMapper.class);
		MapperRegistryHelper.of(configuration).addMapper(UserMapper.class);
		try (SqlSession session = TestDb.open(configuration)) {
			// With the entity given on the annotation, the count runs and finds the table still
			// empty.
			assertEquals(0, session.getMapper(NoEntityMapper.class).countNamed(new User()));
			PersistenceException e = assertThrows(PersistenceException.class, () -> session.getMapper(NoEntityMapper.class).countEntity(new User()));
			assertTrue(e.getMessage().contains("未知实体类型！"), e.getMessage());

			UserMapper mapper = session.getMapper(UserMapper.class);
			mapper.insertEntity(User.of("ann", 30));
			mapper.insertEntity(User.of("bob", 25));
			// A null _e fails before anything is deleted, so both rows remain.
			e = assertThrows(PersistenceException.class, () -> mapper.deleteEntityById(null));
			assertTrue(e.getMessage().contains("缺少实体参数：`_e`"), e.getMessage());
			assertEquals(2, mapper.countEntity(new User()));
		}
	}

	@Test
	void logicDelete() {
		Configuration configuration = TestDb.newConfiguration();
		MapperRegistryHelper.of(configuration).addMapper(LogicUserMapper.class);
		MapperRegistryHelper.of(configuration).addMapper(TypeLogicMapper.class);
		try (SqlSession session = TestDb.open(configuration)) {
			LogicUserMapper mapper = session.getMapper(LogicUserMapper.class);
			// Ids 1 to 5 are assigned in this order, and only dan has age 40.
			for (String name : new String[]{"ann", "bob", "cid", "dan", "eve"}) {
				mapper.insertEntity(User.of(name, name.equals("dan") ? 40 : 20));
			}
			// ann is marked as deleted but the row stays, as the direct reads below show.
			assertEquals(1, mapper.logicDeleteEntityById(User.id(1)));
			// This plain delete carries @WithLogicDeleted and only marks bob as deleted; the
			// direct exists check on id 2 later confirms this.
			assertEquals(1, mapper.deleteEntityById(User.id(2)));
			assertEquals(1, mapper.logicDeleteEntityByAny(User.of(null, 40)));
			assertEquals(5, mapper.countEntityDirect(new User()));
			// ann, bob and dan are marked, so 2 of the 5 rows remain: cid and eve.
			assertEquals(2, mapper.countEntityExceptLogicDeleted(new User()));
			assertEquals(Arrays.asList("cid", "eve"), names(mapper.selectEntityExceptLogicDeleted(new User(), "id")));
			assertEquals(5, mapper.selectEntityDirect(new User(), null).size());
			// The direct read by id still returns ann, with deleted set.
			assertTrue(mapper.selectEntityByIdDirect(User.id(1)).getDeleted());
			assertNull(mapper.selectEntityByIdExceptLogicDeleted(User.id(1)));
			assertTrue(mapper.existsEntityDirect(User.of("ann", null)));
			assertFalse(mapper.existsEntityExceptLogicDeleted(User.of("ann", null)));
			assertTrue(mapper.existsEntityByIdDirect(User.id(2)));
			assertFalse(mapper.existsEntityByIdExceptLogicDeleted(User.id(2)));

			// the method, then the mapper type, then the declaring interface; a Boolean bound for one call wins
			assertEquals(5, mapper.countPlain(new User(), null));
			// The call above counts all 5 because neither countPlain nor LogicUserMapper is
			// annotated; binding true narrows the count to cid and eve.
			assertEquals(2, mapper.countPlain(new User(), true));
			assertEquals(2, mapper.countByMethod(new User()));
			assertEquals(2, mapper.countByDeclaringType(new User()));
			TypeLogicMapper typed = session.getMapper(TypeLogicMapper.class);
			// TypeLogicMapper's own annotation applies to the inherited countPlain, and false
			// bound for one call brings the count back to 5.
			assertEquals(2, typed.countPlain(new User(), null));
			assertEquals(5, typed.countPlain(new User(), false));

			// Direct deletes remove rows physically, so the direct count falls from 5 to 3.
			assertEquals(1, mapper.directDeleteEntityById(User.id(1)));
			assertEquals(1, mapper.directDeleteEntityByAny(User.of("bob", null)));
			assertEquals(3, mapper.countEntityDirect(new User()));
		}
	}

	@Test
	void existsFormFollowsTheFlagOnce() {
		Configuration configuration = TestDb.newConfiguration();
		MapperRegistryHelper.of(configuration).addMapper(UserMapper.class);
		try (SqlSession session = TestDb.open(configuration)) {
			UserMapper mapper = session.getMapper(UserMapper.class);
			mapper.insertEntity(User.of("ann", 30));
			mapper.insertEntity(User.of("bob", 30));
			// By default the exists form counts, so the raw int is the 2 matching rows.
			assertEquals(2, mapper.existsEntityRaw(User.of(null, 30)));
			MapperHelperContext.setQueryExistsByCount(false);
			// With the flag off, the query yields 1 rather than the count of 2.
			assertEquals(1, mapper.existsEntityRaw(User.of(null, 30)));
			// The flag resets after one query, so the next call counts again.
			assertTrue(MapperHelperContext.isQueryExistsByCount());
			assertEquals(2, mapper.existsEntityRaw(User.of(null, 30)));
		}
	}
}
