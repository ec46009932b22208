/*
 * Passes whole statement objects and raw SQL to auto-mapped methods that take their SQL from the
 * _sql argument, and builds selects and updates from a where object. SqlMapper declares no entity;
 * each statement supplies it, and the type-level @WithLogicDeleted makes the plain select, count
 * and exists forms skip logically deleted rows. Each test opens a fresh Configuration and session
 * through open, and mapperWithUsers seeds rows so that ids and ages follow insert order.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.jdbc.sql.node.SqlNode;
import io.polaris.core.jdbc.sql.statement.DeleteStatement;
import io.polaris.core.jdbc.sql.statement.InsertStatement;
import io.polaris.core.jdbc.sql.statement.MergeStatement;
import io.polaris.core.jdbc.sql.statement.SelectStatement;
import io.polaris.core.jdbc.sql.statement.SqlNodeBuilder;
import io.polaris.core.jdbc.sql.statement.UpdateStatement;
import io.polaris.mybatis.TestDb;
import io.polaris.mybatis.User;
import io.polaris.mybatis.annotation.AutoMapper;
import io.polaris.mybatis.annotation.WithLogicDeleted;
import io.polaris.mybatis.consts.AutoMapperType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

import static io.polaris.mybatis.TestDb.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Statement objects, raw SQL, and selects and updates built from the method.
 */
public class SqlMapperTest {

	/**
	 * The flag affects only the plain BySql forms: the Direct forms still see deleted rows, and
	 * the ExceptLogicDeleted forms still hide them even when the flag is false.
	 */
	@WithLogicDeleted
	public interface SqlMapper {
		@AutoMapper(type = AutoMapperType.insertBySql)
		int insertBySql(@Param("_sql") InsertStatement<User> st);

		@AutoMapper(type = AutoMapperType.updateBySql)
		int updateBySql(@Param("_sql") UpdateStatement<User> st);

		@AutoMapper(type = AutoMapperType.deleteBySql)
		int deleteBySql(@Param("_sql") DeleteStatement<User> st);

		@AutoMapper(type = AutoMapperType.mergeBySql)
		int mergeBySql(@Param("_sql") MergeStatement<User> st);

		/**
		 * Typed as Object, so a statement of the wrong type reaches the framework, which rejects
		 * it at call time.
		 */
		@AutoMapper(type = AutoMapperType.selectBySql)
		List<User> selectBySql(@Param("_sql") Object st);

		@AutoMapper(type = AutoMapperType.selectBySqlDirect)
		List<User> selectBySqlDirect(@Param("_sql") SelectStatement<User> st);

		@AutoMapper(type = AutoMapperType.selectBySqlExceptLogicDeleted)
		List<User> selectBySqlExceptLogicDeleted(@Param("_sql") SelectStatement<User> st);

		@AutoMapper(type = AutoMapperType.countBySql)
		long countBySql(@Param("_sql") SelectStatement<User> st);

		@AutoMapper(type = AutoMapperType.countBySqlDirect)
		long countBySqlDirect(@Param("_sql") SelectStatement<User> st);

		/**
		 * This still returns 2 with the flag off, because the ExceptLogicDeleted type decides.
		 */
		@AutoMapper(type = AutoMapperType.countBySqlExceptLogicDeleted)
		@WithLogicDeleted(false)
		long countBySqlExceptLogicDeleted(@Param("_sql") SelectStatement<User> st);

		@AutoMapper(type = AutoMapperType.existsBySql)
		boolean existsBySql(@Param("_sql") SelectStatement<User> st);

		@AutoMapper(type = AutoMapperType.existsBySqlDirect)
		boolean existsBySqlDirect(@Param("_sql") SelectStatement<User> st);

		@AutoMapper(type = AutoMapperType.existsBySqlExceptLogicDeleted)
		boolean existsBySqlExceptLogicDeleted(@Param("_sql") SelectStatement<User> st);

		/**
		 * A String SQL can refer to other named arguments, here #{age}.
		 */
		@AutoMapper(type = AutoMapperType.selectAnySql)
		List<User> selectAnySql(@Param("_sql") Object sql, @Param("age") Integer age);

		@AutoMapper(type = AutoMapperType.updateAnySql)
		int updateAnySql(@Param("_sql") Object sql);

		@AutoMapper(type = AutoMapperType.selectAny)
		List<User> selectAny(@Param("_w") Object where, @Param("_o") String orderBy);

		@AutoMapper(type = AutoMapperType.updateAny)
		int updateAny(@Param("_e") User values, @Param("_w") Object where);
	}

	/**
	 * Ages are 20 plus the position, so ann is 20, bob 21 and cid 22, with ids 1, 2 and 3.
	 */
	private static SqlMapper mapperWithUsers(SqlSession session, String... names) {
		SqlMapper mapper = session.getMapper(SqlMapper.class);
		for (int i = 0; i < names.length; i++) {
			assertEquals(1, mapper.insertBySql(new InsertStatement<>(User.of(names[i], 20 + i))));
		}
		return mapper;
	}

	private static SqlSession open() {
		Configuration configuration = TestDb.newConfiguration();
		MapperRegistryHelper.of(configuration).addMapper(SqlMapper.class);
		return TestDb.open(configuration);
	}

	@Test
	void statementsBySql() {
		try (SqlSession session = open()) {
			SqlMapper mapper = mapperWithUsers(session, "ann", "bob", "cid");
			User deleted = User.of("bob2", null);
			deleted.setId(2L);
			deleted.setDeleted(true);
			// The update is keyed by id 2: it renames bob to bob2 and marks the row deleted,
			// leaving the null age at 21.
			assertEquals(1, mapper.updateBySql(new UpdateStatement<>(deleted)));

			// bob2 is marked deleted, so the flagged select drops it.
			assertEquals(Arrays.asList("cid", "ann"), names(mapper.selectBySql(new SelectStatement<>(User.class).orderBy("id DESC"))));
			assertEquals(Arrays.asList("ann", "bob2", "cid"), names(mapper.selectBySqlDirect(new SelectStatement<>(User.class).orderBy("id"))));
			assertEquals(2, mapper.selectBySqlExceptLogicDeleted(new SelectStatement<>(User.class)).size());
			assertEquals(2, mapper.countBySql(new SelectStatement<>(User.class)));
			assertEquals(3, mapper.countBySqlDirect(new SelectStatement<>(User.class)));
			assertEquals(2, mapper.countBySqlExceptLogicDeleted(new SelectStatement<>(User.class)));
			assertFalse(mapper.existsBySql(new SelectStatement<>(User.class).where(User.of("bob2", null))));
			assertTrue(mapper.existsBySqlDirect(new SelectStatement<>(User.class).where(User.of("bob2", null))));
			assertFalse(mapper.existsBySqlExceptLogicDeleted(new SelectStatement<>(User.class).where(User.of("bob2", null))));

			// Only cid matches the where, and it gets age 40.
			assertEquals(1, mapper.updateBySql(new UpdateStatement<>(User.of(null, 40)).where(User.of("cid", null))));
			User merged = User.of("ann", 50);
			merged.setId(1L);
			// With id 1 the merge updates ann; without an id, dan is inserted as row 4.
			assertEquals(1, mapper.mergeBySql(new MergeStatement<>(merged)));
			assertEquals(1, mapper.mergeBySql(new MergeStatement<>(User.of("dan", 60))));
			// Ages by id: ann merged to 50, bob2 kept at 21, cid set to 40 and dan at 60.
			assertEquals(Arrays.asList(50, 21, 40, 60), mapper.selectBySqlDirect(new SelectStatement<>(User.class).orderBy("id"))
				.stream().map(User::getAge).collect(Collectors.toList()));
			assertEquals(1, mapper.deleteBySql(new DeleteStatement<>(User.class).where(User.of("dan", null))));
			assertEquals(3, mapper.countBySqlDirect(new SelectStatement<>(User.class)));
		}
	}

	@Test
	void statementBySqlMissingOrOfAnotherType() {
		try (SqlSession session = open()) {
			SqlMapper mapper = session.getMapper(SqlMapper.class);
			// A null statement fails with the missing-SQL message.
			PersistenceException missing = assertThrows(PersistenceException.class, () -> mapper.insertBySql(null));
			assertTrue(missing.getMessage().contains("缺少SQL参数键值"), missing.getMessage());
			// A DeleteStatement handed to a select is rejected as an unsupported object type.
			PersistenceException wrongType = assertThrows(PersistenceException.class, () -> mapper.selectBySql(new DeleteStatement<>(User.class)));
			assertTrue(wrongType.getMessage().contains("的对象类型不支持"), wrongType.getMessage());
			// An Integer is not accepted as SQL and fails in the same way as a missing statement.
			PersistenceException none = assertThrows(PersistenceException.class, () -> mapper.updateAnySql(42));
			assertTrue(none.getMessage().contains("缺少SQL参数键值"), none.getMessage());
		}
	}

	@Test
	void rawSql() {
		try (SqlSession session = open()) {
			SqlMapper mapper = mapperWithUsers(session, "ann", "bob", "cid");
			// Only bob has age 21, and the rows still map to User.
			assertEquals(Collections.singletonList("bob"),
				names(mapper.selectAnySql("SELECT id, name, age FROM t_user WHERE age = #{age}", 21)));
			// bind adds the value as a parameter; age > 20 matches bob and cid, and only name is
			// selected.
			SqlNode node = new SqlNode().append("SELECT name FROM t_user WHERE age > ").bind(20).append(" ORDER BY id");
			assertEquals(Arrays.asList("bob", "cid"), names(mapper.selectAnySql(node, null)));
			// A SqlNodeBuilder lambda works in place of a node.
			SqlNodeBuilder builder = () -> new SqlNode().append("SELECT name FROM t_user WHERE name = ").bind("ann");
			assertEquals(Collections.singletonList("ann"), names(mapper.selectAnySql(builder, null)));
			// age < 22 matches ann at 20 and bob at 21.
			assertEquals(2, mapper.updateAnySql(new SqlNode().append("UPDATE t_user SET age = 0 WHERE age < ").bind(22)));
			// There is no where clause, so all 3 rows are updated.
			assertEquals(3, mapper.updateAnySql("UPDATE t_user SET nick_name = 'x'"));
		}
	}

	@Test
	void selectAnyAndUpdateAny() {
		try (SqlSession session = open()) {
			SqlMapper mapper = mapperWithUsers(session, "ann", "bob", "cid");
			assertEquals(Arrays.asList("cid", "bob", "ann"), names(mapper.selectAny(new User(), "id DESC")));
			assertEquals(Collections.singletonList("bob"), names(mapper.selectAny(User.of(null, 21), null)));
			// The where may be a Map of column to value; age 20 matches only ann, which is renamed
			// to new.
			assertEquals(1, mapper.updateAny(User.of("new", null), Collections.singletonMap("age", 20)));
			assertEquals(Arrays.asList("new", "bob", "cid"), names(mapper.selectAny(new User(), "id")));
		}
	}
}
