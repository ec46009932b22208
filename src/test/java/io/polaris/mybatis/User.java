/*
 * Entity mapped to t_user: id is an auto-increment key, nickName carries a type handler and JDBC
 * type as column props, and deleted is the logic-delete flag.
 */
package io.polaris.mybatis;

import io.polaris.core.jdbc.annotation.Column;
import io.polaris.core.jdbc.annotation.Table;

import lombok.Data;

@Data
@Table("t_user")
public class User {
	@Column(primaryKey = true, autoIncrement = true)
	private Long id;
	private String name;
	private Integer age;
	@Column(props = {"typeHandler=io.polaris.mybatis.UpperCaseTypeHandler", "jdbcType=VARCHAR"})
	private String nickName;
	@Column(logicDeleted = true)
	private Boolean deleted;

	public static User of(String name, Integer age) {
		User user = new User();
		user.setName(name);
		user.setAge(age);
		return user;
	}

	public static User id(long id) {
		User user = new User();
		user.setId(id);
		return user;
	}
}
