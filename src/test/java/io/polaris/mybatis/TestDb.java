/*
 * Test helper: each newConfiguration call opens its own named H2 memory database, creates t_user
 * there and returns a MyBatis configuration over it; open builds a session factory from that
 * configuration.
 */
package io.polaris.mybatis;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Each configuration gets a new in-memory H2 database that holds the t_user table.
 */
public class TestDb {
	private static final AtomicInteger SEQ = new AtomicInteger();

	public static Configuration newConfiguration() {
		// The counter keeps database names distinct so tests don't see each other's rows;
		// DB_CLOSE_DELAY=-1 keeps the database alive after the creating connection closes.
		PooledDataSource dataSource = new PooledDataSource("org.h2.Driver", "jdbc:h2:mem:db" + SEQ.incrementAndGet() + ";DB_CLOSE_DELAY=-1", "sa", "");
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE t_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), age INT, nick_name VARCHAR(50), deleted BOOLEAN)");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
	}

	public static List<String> names(List<User> users) {
		return users.stream().map(User::getName).collect(Collectors.toList());
	}

	public static SqlSession open(Configuration configuration) {
		// Sessions are auto-commit, so writes persist without a commit call.
		return new SqlSessionFactoryBuilder().build(configuration).openSession(true);
	}
}
