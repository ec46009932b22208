/*
 * Binds each auto-mapped statement name to a MyBatis SqlCommandType and to the EnhancedAutoMappers
 * method that builds its SQL text. Each builder takes the parameter map and the ProviderContext
 * and returns the SQL string; the constant only stores the pair and exposes it through two
 * accessors. Many operations come as three constants, plain, Direct and ExceptLogicDeleted, each
 * bound to its own builder method.
 */
package io.polaris.mybatis.consts;

import io.polaris.mybatis.enhance.EnhancedAutoMappers;

import java.util.Map;
import java.util.function.BiFunction;

import org.apache.ibatis.builder.annotation.ProviderContext;
import org.apache.ibatis.mapping.SqlCommandType;

public enum AutoMapperType {
	selectAny(SqlCommandType.SELECT, EnhancedAutoMappers::selectAny),
	updateAny(SqlCommandType.UPDATE, EnhancedAutoMappers::updateAny),
	/**
	 * selectAnySql and updateAnySql share the same builder, executeAnySql, so only their declared
	 * command type tells them apart.
	 */
	selectAnySql(SqlCommandType.SELECT, EnhancedAutoMappers::executeAnySql),
	updateAnySql(SqlCommandType.UPDATE, EnhancedAutoMappers::executeAnySql),
	insertBySql(SqlCommandType.INSERT, EnhancedAutoMappers::insertBySql),
	deleteBySql(SqlCommandType.DELETE, EnhancedAutoMappers::deleteBySql),
	updateBySql(SqlCommandType.UPDATE, EnhancedAutoMappers::updateBySql),
	selectBySql(SqlCommandType.SELECT, EnhancedAutoMappers::selectBySql),
	selectBySqlDirect(SqlCommandType.SELECT, EnhancedAutoMappers::selectBySqlDirect),
	selectBySqlExceptLogicDeleted(SqlCommandType.SELECT, EnhancedAutoMappers::selectBySqlExceptLogicDeleted),
	countBySql(SqlCommandType.SELECT, EnhancedAutoMappers::countBySql),
	countBySqlDirect(SqlCommandType.SELECT, EnhancedAutoMappers::countBySqlDirect),
	countBySqlExceptLogicDeleted(SqlCommandType.SELECT, EnhancedAutoMappers::countBySqlExceptLogicDeleted),
	existsBySql(SqlCommandType.SELECT, EnhancedAutoMappers::existsBySql),
	existsBySqlDirect(SqlCommandType.SELECT, EnhancedAutoMappers::existsBySqlDirect),
	existsBySqlExceptLogicDeleted(SqlCommandType.SELECT, EnhancedAutoMappers::existsBySqlExceptLogicDeleted),
	/**
	 * mergeBySql is declared as UPDATE, not INSERT.
	 */
	mergeBySql(SqlCommandType.UPDATE, EnhancedAutoMappers::mergeBySql),
	insertEntity(SqlCommandType.INSERT, EnhancedAutoMappers::insertEntity),
	deleteEntityById(SqlCommandType.DELETE, EnhancedAutoMappers::deleteEntityById),
	directDeleteEntityById(SqlCommandType.DELETE, EnhancedAutoMappers::directDeleteEntityById),
	/**
	 * The logicDelete constants carry UPDATE, while the other delete constants carry DELETE.
	 */
	logicDeleteEntityById(SqlCommandType.UPDATE, EnhancedAutoMappers::logicDeleteEntityById),
	deleteEntityByAny(SqlCommandType.DELETE, EnhancedAutoMappers::deleteEntityByAny),
	directDeleteEntityByAny(SqlCommandType.DELETE, EnhancedAutoMappers::directDeleteEntityByAny),
	logicDeleteEntityByAny(SqlCommandType.UPDATE, EnhancedAutoMappers::logicDeleteEntityByAny),
	updateEntityById(SqlCommandType.UPDATE, EnhancedAutoMappers::updateEntityById),
	updateEntityByAny(SqlCommandType.UPDATE, EnhancedAutoMappers::updateEntityByAny),
	existsEntity(SqlCommandType.SELECT, EnhancedAutoMappers::existsEntity),
	existsEntityDirect(SqlCommandType.SELECT, EnhancedAutoMappers::existsEntityDirect),
	existsEntityExceptLogicDeleted(SqlCommandType.SELECT, EnhancedAutoMappers::existsEntityExceptLogicDeleted),
	existsEntityById(SqlCommandType.SELECT, EnhancedAutoMappers::existsEntityById),
	existsEntityByIdDirect(SqlCommandType.SELECT, EnhancedAutoMappers::existsEntityByIdDirect),
	existsEntityByIdExceptLogicDeleted(SqlCommandType.SELECT, EnhancedAutoMappers::existsEntityByIdExceptLogicDeleted),
	selectEntity(SqlCommandType.SELECT, EnhancedAutoMappers::selectEntity),
	selectEntityDirect(SqlCommandType.SELECT, EnhancedAutoMappers::selectEntityDirect),
	selectEntityExceptLogicDeleted(SqlCommandType.SELECT, EnhancedAutoMappers::selectEntityExceptLogicDeleted),
	selectEntityById(SqlCommandType.SELECT, EnhancedAutoMappers::selectEntityById),
	selectEntityByIdDirect(SqlCommandType.SELECT, EnhancedAutoMappers::selectEntityByIdDirect),
	selectEntityByIdExceptLogicDeleted(SqlCommandType.SELECT, EnhancedAutoMappers::selectEntityByIdExceptLogicDeleted),
	countEntity(SqlCommandType.SELECT, EnhancedAutoMappers::countEntity),
	countEntityDirect(SqlCommandType.SELECT, EnhancedAutoMappers::countEntityDirect),
	countEntityExceptLogicDeleted(SqlCommandType.SELECT, EnhancedAutoMappers::countEntityExceptLogicDeleted),

	/**
	 * The lone semicolon ends the constant list; a new constant goes above it, and the trailing
	 * comma before it is legal Java.
	 */
	;
	/**
	 * Fixed per constant in the constructor; it is not derived from the builder, so a wrong
	 * pairing would go unnoticed here.
	 */
	private final SqlCommandType sqlCommandType;
	/**
	 * Builder from parameter map and ProviderContext to SQL text; every constant passes a method
	 * reference to EnhancedAutoMappers with this signature.
	 */
	private final BiFunction<Map<String, Object>, ProviderContext, String> sqlFunction;

	AutoMapperType(SqlCommandType sqlCommandType, BiFunction<Map<String, Object>, ProviderContext, String> sqlFunction) {
		this.sqlCommandType = sqlCommandType;
		this.sqlFunction = sqlFunction;
	}

	public SqlCommandType sqlCommandType() {
		return sqlCommandType;
	}

	public BiFunction<Map<String, Object>, ProviderContext, String> sqlFunction() {
		return sqlFunction;
	}
}
