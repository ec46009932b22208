/*
 * Swaps the one mapped statement behind NumberMapper.one in several ways while a single session
 * stays open, then adds and replaces a statement that has no mapper. The replacements differ only
 * in the constant they select, so the returned number shows which statement ran.
 */
package io.polaris.mybatis.enhance;

import io.polaris.mybatis.TestDb;

import java.util.function.BiFunction;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * ConfigurationHelper changes the statements that a Configuration runs.
 */
public class ConfigurationHelperTest {

	public interface NumberMapper {
		@Select("SELECT 1")
		int one();
	}

	@Test
	void changesStatements() {
		Configuration configuration = TestDb.newConfiguration();
		configuration.addMapper(NumberMapper.class);
		String id = NumberMapper.class.getName() + ".one";
		MappedStatement original = configuration.getMappedStatement(id);
		ConfigurationHelper helper = ConfigurationHelper.of(configuration);
		// Builds a statement that selects n for any id; reusing the original's result maps lets
		// the int result map the same way.
		BiFunction<String, Integer, MappedStatement> selecting = (statementId, n) ->
			new MappedStatement.Builder(configuration, statementId, new StaticSqlSource(configuration, "SELECT " + n), SqlCommandType.SELECT)
				.resultMaps(original.getResultMaps()).build();
		try (SqlSession session = TestDb.open(configuration)) {
			NumberMapper mapper = session.getMapper(NumberMapper.class);
			assertEquals(1, mapper.one());
			// The open session and its mapper see the replacement at once.
			helper.replaceMappedStatement(id, selecting.apply(id, 2));
			assertEquals(2, mapper.one());
			helper.replaceMappedStatement(id, existed -> selecting.apply(existed.getId(), 3));
			assertEquals(3, mapper.one());
			// Replacing an unknown id adds nothing.
			helper.replaceMappedStatement("no.such.statement", selecting.apply("no.such.statement", 0));
			assertFalse(configuration.hasStatement("no.such.statement", false));
			// put overwrites the existing statement that has the same id.
			helper.putMappedStatement(selecting.apply(id, 4));
			assertEquals(4, mapper.one());

			helper.removeMappedStatement(id);
			// After removal the mapper call fails until a statement is added again.
			assertThrows(PersistenceException.class, mapper::one);
			helper.addMappedStatement(selecting.apply(id, 5));
			assertEquals(5, mapper.one());

			String added = "numbers.six";
			// For an absent id the function receives null and its result is added; the second call
			// receives the existing statement.
			helper.addOrReplaceMappedStatement(added, existed -> {
				assertNull(existed);
				return selecting.apply(added, 6);
			});
			assertEquals(Integer.valueOf(6), session.selectOne(added));
			helper.addOrReplaceMappedStatement(added, existed -> selecting.apply(existed.getId(), 7));
			assertEquals(Integer.valueOf(7), session.selectOne(added));
		}
	}
}
