package io.polaris.mybatis.example;

import io.polaris.core.jdbc.annotation.Column;
import io.polaris.core.jdbc.annotation.Table;
import io.polaris.mybatis.annotation.AutoMapper;
import io.polaris.mybatis.annotation.DynamicUseGeneratedKeys;
import io.polaris.mybatis.auth.DataAuthCtx;
import io.polaris.mybatis.auth.DataAuthKit;
import io.polaris.mybatis.auth.DataScopeProvider;
import io.polaris.mybatis.auth.impl.DefaultDataAuthConfigurator;
import io.polaris.mybatis.auth.impl.ScopeConfig;
import io.polaris.mybatis.auth.impl.TableConfig;
import io.polaris.mybatis.consts.AutoMapperType;
import io.polaris.mybatis.enhance.MapperRegistryHelper;
import io.polaris.mybatis.mapper.EntityMapper;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Registers an auto-mapped mapper on an in-memory H2 database, runs a few of its methods and
 * rewrites one SELECT for a data scope.
 */
public class Example {

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	@Table("person")
	public static class Person {
		@Column(primaryKey = true, autoIncrement = true)
		private Long id;
		private String name;
		private Integer age;
	}

	public interface PersonMapper extends EntityMapper<Person> {
		@AutoMapper(type = AutoMapperType.insertEntity)
		@DynamicUseGeneratedKeys("_e")
		int insertEntity(@Param("_e") Person person);

		@AutoMapper(type = AutoMapperType.selectEntityById)
		Person selectEntityById(@Param("_e") Person person);

		@AutoMapper(type = AutoMapperType.selectEntity)
		List<Person> selectEntity(@Param("_w") Person where, @Param("_o") String orderBy);

		@AutoMapper(type = AutoMapperType.countEntity)
		long countEntity(@Param("_w") Person where);
	}

	public static void main(String[] args) throws Exception {
		PooledDataSource dataSource = new PooledDataSource("org.h2.Driver", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "sa", "");
		Configuration configuration = new Configuration(new Environment("example", new JdbcTransactionFactory(), dataSource));
		MapperRegistryHelper.of(configuration).addMapper(PersonMapper.class);
		try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true)) {
			session.getConnection().createStatement()
				.execute("CREATE TABLE person (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), age INT)");
			PersonMapper mapper = session.getMapper(PersonMapper.class);
			for (Person person : new Person[]{new Person(null, "Alice", 30), new Person(null, "Bob", 25), new Person(null, "Carol", 30)}) {
				mapper.insertEntity(person);
				System.out.println("inserted: " + person);
			}
			System.out.println("by id 2: " + mapper.selectEntityById(new Person(2L, null, null)));
			System.out.println("age 30, by name desc: " + mapper.selectEntity(new Person(null, null, 30), "name DESC"));
			System.out.println("count of all: " + mapper.countEntity(new Person()));
		}

		DataAuthKit.instance().registerDataScopeProvider(new DataScopeProvider() {
			public String name() {
				return "own";
			}

			public String where(String tableName, String tableAlias) {
				return (tableAlias == null ? tableName : tableAlias) + ".owner_id = 7";
			}

			public boolean select(String tableName, String columnName) {
				return !"salary".equals(columnName);
			}
		});
		TableConfig tableConfig = new TableConfig();
		tableConfig.addScopeConfig("own", new ScopeConfig());
		DefaultDataAuthConfigurator.memoryConfigurator().addTableConfig("person", tableConfig);
		String sql = "SELECT p.name, p.salary FROM person p WHERE p.age > 20";
		DataAuthCtx.execute(() -> {
			try {
				System.out.println("rewritten: " + DataAuthKit.instance().resolveSelect(sql));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, new String[]{"own"});
	}
}
