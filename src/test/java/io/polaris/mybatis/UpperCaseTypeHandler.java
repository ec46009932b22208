/*
 * Type handler for tests: strings are written unchanged and read back upper-cased, so a result in
 * upper case proves the column went through this handler.
 */
package io.polaris.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Writes a string as given and reads it upper-cased, so a test sees which columns it maps.
 */
public class UpperCaseTypeHandler extends BaseTypeHandler<String> {
	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, String parameter, JdbcType jdbcType) throws SQLException {
		// Writing stays plain so the stored value matches the input.
		ps.setString(i, parameter);
	}

	@Override
	public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return upper(rs.getString(columnName));
	}

	@Override
	public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return upper(rs.getString(columnIndex));
	}

	@Override
	public String getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return upper(cs.getString(columnIndex));
	}

	private static String upper(String value) {
		// Example: stored nick reads back as NICK; a null column stays null.
		return value == null ? null : value.toUpperCase();
	}
}
