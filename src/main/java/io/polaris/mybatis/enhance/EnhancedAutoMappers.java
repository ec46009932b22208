/*
 * Static MyBatis SQL-provider methods, each taking the mapper's parameter map and ProviderContext
 * and returning SQL text. Every method first turns the mapper method's binding key definition plus
 * the map into a BindingKeyModel. The "BySql" methods then render a statement object the caller
 * placed in the map under that model's sql key, while the entity methods build SQL for the
 * context's entity class through SqlStatements. Variants differ only in the logic-deleted flag:
 * computed by withLogicDeleted, fixed false ("Direct"), or fixed true
 * ("ExceptLogicDeleted"/"logicDelete"). Several exists methods read a query-by-count setting from
 * MapperHelperContext and clear it in a finally block.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.jdbc.sql.BindingKeyModel;
import io.polaris.core.jdbc.sql.BindingValues;
import io.polaris.core.jdbc.sql.EntityStatements;
import io.polaris.core.jdbc.sql.SqlStatements;
import io.polaris.core.jdbc.sql.node.SqlNode;
import io.polaris.core.jdbc.sql.statement.DeleteStatement;
import io.polaris.core.jdbc.sql.statement.InsertStatement;
import io.polaris.core.jdbc.sql.statement.MergeStatement;
import io.polaris.core.jdbc.sql.statement.SelectStatement;
import io.polaris.core.jdbc.sql.statement.SqlNodeBuilder;
import io.polaris.core.jdbc.sql.statement.UpdateStatement;
import io.polaris.mybatis.support.MapperHelperContext;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Function;

import org.apache.ibatis.builder.annotation.ProviderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.polaris.core.jdbc.sql.BindingValues.asSqlWithBindings;
import static io.polaris.mybatis.consts.MappingPropKeys.PARAMETER_MAPPING_KEYS_FILTER;
import static io.polaris.mybatis.enhance.EnhancedAutoMapperHelper.getBindingKeyDefinition;
import static io.polaris.mybatis.enhance.EnhancedAutoMapperHelper.getEntityClassOrThrows;
import static io.polaris.mybatis.enhance.EnhancedAutoMapperHelper.withLogicDeleted;

/**
 * Has no instance members, so every method depends only on its arguments, the statically imported
 * helpers and MapperHelperContext.
 */
public class EnhancedAutoMappers {
	/**
	 * Shared by all methods, which log both the rendered SQL and the argument map only when debug
	 * logging is enabled.
	 */
	private static final Logger log = LoggerFactory.getLogger(EnhancedAutoMappers.class);

	/**
	 * Builds a select function from the mapper Method and the binding model, then applies it once
	 * to the same map to get the SqlNode that is rendered.
	 */
	public static String selectAny(Map<String, Object> map, ProviderContext ctx) {
		Method mapperMethod = ctx.getMapperMethod();
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		// The function is built on every call and used only once here, so nothing is cached
		// between invocations.
		Function<Map<String, Object>, SqlNode> function = EntityStatements.buildSqlSelectFunction(mapperMethod, bindingKeyModel);
		SqlNode sqlNode = function.apply(map);
		// The map serves both as the source for the statement and as the binding source, with
		// PARAMETER_MAPPING_KEYS_FILTER passed through to the renderer.
		String sql = BindingValues.asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, sqlNode);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Same flow as selectAny, except the function comes from buildSqlUpdateFunction, so the
	 * resulting node is an update.
	 */
	public static String updateAny(Map<String, Object> map, ProviderContext ctx) {
		Method mapperMethod = ctx.getMapperMethod();
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		Function<Map<String, Object>, SqlNode> function = EntityStatements.buildSqlUpdateFunction(mapperMethod, bindingKeyModel);
		SqlNode sqlNode = function.apply(map);
		String sql = BindingValues.asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, sqlNode);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Accepts three kinds of value under the model's sql key. SqlNode and SqlNodeBuilder are
	 * rendered with bindings, and a String is returned unchanged.
	 */
	public static String executeAnySql(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		String sql = null;
		if (obj instanceof SqlNode) {
			sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, (SqlNode) obj);
		} else if (obj instanceof SqlNodeBuilder) {
			sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, (SqlNodeBuilder) obj);
		} else if (obj instanceof String) {
			// A raw String skips asSqlWithBindings entirely, so any placeholders inside it are
			// left exactly as the caller wrote them.
			sql = (String) obj;
		} else {
			// A null value also lands here, because instanceof is false for null. Example: a
			// missing key or an Integer value both throw with the sql key in the message.
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		}
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Requires an InsertStatement under the sql key. Null gives the missing-key message and any
	 * other type gives the unsupported-type message, so the two failures can be told apart.
	 */
	public static String insertBySql(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof InsertStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		InsertStatement<?> st = (InsertStatement<?>) obj;
		// Renders the statement exactly as supplied, with no logic-deleted handling, unlike the
		// select-family methods.
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Same checks and rendering as insertBySql, but only a DeleteStatement is accepted. No
	 * logic-deleted flag is applied here.
	 */
	public static String deleteBySql(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof DeleteStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		DeleteStatement<?> st = (DeleteStatement<?>) obj;
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Same checks and rendering as insertBySql, but only an UpdateStatement is accepted.
	 */
	public static String updateBySql(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof UpdateStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		UpdateStatement<?> st = (UpdateStatement<?>) obj;
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Select whose logic-deleted handling is decided per call by withLogicDeleted from the map,
	 * the context and the binding model.
	 */
	public static String selectBySql(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof SelectStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		SelectStatement<?> st = (SelectStatement<?>) obj;
		// When the helper returns true, exceptLogicDeleted(true, true, true) is called on the
		// caller's statement object before rendering, so the rendered SQL is produced after that
		// call.
		boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
		if (withLogicDeleted) {
			st.exceptLogicDeleted(true, true, true);
		}
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Renders the supplied SelectStatement as given and never calls exceptLogicDeleted, whatever
	 * the map or context holds.
	 */
	public static String selectBySqlDirect(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof SelectStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		SelectStatement<?> st = (SelectStatement<?>) obj;
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Calls exceptLogicDeleted unconditionally, skipping the withLogicDeleted decision that
	 * selectBySql makes.
	 */
	public static String selectBySqlExceptLogicDeleted(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof SelectStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		SelectStatement<?> st = (SelectStatement<?>) obj;
		st.exceptLogicDeleted(true, true, true);
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Count variant of selectBySql. The statement is rendered through its count form rather than
	 * as the select itself.
	 */
	public static String countBySql(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof SelectStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		SelectStatement<?> st = (SelectStatement<?>) obj;
		// The logic-deleted call must come before rendering so that the count node is produced
		// from the adjusted statement.
		boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
		if (withLogicDeleted) {
			st.exceptLogicDeleted(true, true, true);
		}
		// The method reference hands toCountSqlNode to the renderer, which calls it during
		// rendering, still after exceptLogicDeleted has run.
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st::toCountSqlNode);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Count form with no logic-deleted adjustment, mirroring selectBySqlDirect.
	 */
	public static String countBySqlDirect(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof SelectStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		SelectStatement<?> st = (SelectStatement<?>) obj;
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st::toCountSqlNode);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Count form with exceptLogicDeleted always applied, mirroring selectBySqlExceptLogicDeleted.
	 */
	public static String countBySqlExceptLogicDeleted(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof SelectStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		SelectStatement<?> st = (SelectStatement<?>) obj;
		st.exceptLogicDeleted(true, true, true);
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st::toCountSqlNode);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Exists query built from a caller-supplied SelectStatement, with the logic-deleted decision
	 * taken as in selectBySql.
	 */
	public static String existsBySql(Map<String, Object> map, ProviderContext ctx) {
		// Read once before any other work. The value selects the form produced by toExistsSqlNode.
		boolean queryByCount = MapperHelperContext.isQueryExistsByCount();
		try {
			BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
			String sqlKey = bindingKeyModel.sql();
			Object obj = map.get(sqlKey);
			if (obj == null) {
				throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
			} else if (!(obj instanceof SelectStatement)) {
				throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
			}
			SelectStatement<?> st = (SelectStatement<?>) obj;
			boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
			if (withLogicDeleted) {
				st.exceptLogicDeleted(true, true, true);
			}
			SqlNode sqlNode = st.toExistsSqlNode(queryByCount);
			String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, sqlNode);
			if (log.isDebugEnabled()) {
				log.debug("[SQL-TEXT]{}", sql);
				log.debug("[SQL-ARGS]{}", map);
			}
			return sql;
		} finally {
			MapperHelperContext.clearQueryExistsByCount();
		}
	}

	/**
	 * Same as existsBySql but without any logic-deleted adjustment. The count setting is still
	 * read and cleared.
	 */
	public static String existsBySqlDirect(Map<String, Object> map, ProviderContext ctx) {
		boolean queryByCount = MapperHelperContext.isQueryExistsByCount();
		try {
			BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
			String sqlKey = bindingKeyModel.sql();
			Object obj = map.get(sqlKey);
			if (obj == null) {
				throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
			} else if (!(obj instanceof SelectStatement)) {
				throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
			}
			SelectStatement<?> st = (SelectStatement<?>) obj;
			// queryByCount is the only input besides the statement itself that shapes the exists
			// node here.
			SqlNode sqlNode = st.toExistsSqlNode(queryByCount);
			String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, sqlNode);
			if (log.isDebugEnabled()) {
				log.debug("[SQL-TEXT]{}", sql);
				log.debug("[SQL-ARGS]{}", map);
			}
			return sql;
		} finally {
			MapperHelperContext.clearQueryExistsByCount();
		}
	}

	/**
	 * Same as existsBySql but exceptLogicDeleted is always applied before the exists node is
	 * built.
	 */
	public static String existsBySqlExceptLogicDeleted(Map<String, Object> map, ProviderContext ctx) {
		boolean queryByCount = MapperHelperContext.isQueryExistsByCount();
		try {
			BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
			String sqlKey = bindingKeyModel.sql();
			Object obj = map.get(sqlKey);
			if (obj == null) {
				throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
			} else if (!(obj instanceof SelectStatement)) {
				throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
			}
			SelectStatement<?> st = (SelectStatement<?>) obj;
			// Must precede toExistsSqlNode, because the exists node is derived from the statement
			// at that moment.
			st.exceptLogicDeleted(true, true, true);
			SqlNode sqlNode = st.toExistsSqlNode(queryByCount);
			String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, sqlNode);
			if (log.isDebugEnabled()) {
				log.debug("[SQL-TEXT]{}", sql);
				log.debug("[SQL-ARGS]{}", map);
			}
			return sql;
		} finally {
			MapperHelperContext.clearQueryExistsByCount();
		}
	}

	/**
	 * Requires a MergeStatement under the sql key and renders it with bindings, using the same two
	 * error messages as the other BySql methods.
	 */
	public static String mergeBySql(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sqlKey = bindingKeyModel.sql();
		Object obj = map.get(sqlKey);
		if (obj == null) {
			throw new IllegalArgumentException("缺少SQL参数键值：`" + sqlKey + "`");
		} else if (!(obj instanceof MergeStatement)) {
			throw new IllegalArgumentException("SQL参数键值：`" + sqlKey + "` 的对象类型不支持");
		}
		MergeStatement<?> st = (MergeStatement<?>) obj;
		String sql = asSqlWithBindings(PARAMETER_MAPPING_KEYS_FILTER, map, st);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/* Entity Functions */

	public static String insertEntity(Map<String, Object> map, ProviderContext ctx) {
		// From here on, SQL comes from SqlStatements using the entity class resolved from the
		// provider context instead of a statement object in the map.
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildInsert(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Delete by id whose logic-deleted flag comes from withLogicDeleted. The Direct and logic
	 * variants below pass false and true instead.
	 */
	public static String deleteEntityById(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		// The flag is passed to buildDeleteById, which decides the form of the delete. Example:
		// true here gives the same call as logicDeleteEntityById.
		boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
		String sql = SqlStatements.buildDeleteById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			withLogicDeleted, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Identical to deleteEntityById with the flag fixed to false, so the map and context cannot
	 * switch it on.
	 */
	public static String directDeleteEntityById(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildDeleteById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			false, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}


	/**
	 * Identical to deleteEntityById with the flag fixed to true.
	 */
	public static String logicDeleteEntityById(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildDeleteById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			true, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Delete by arbitrary conditions taken from the map through buildDeleteByAny, with the flag
	 * decided by withLogicDeleted.
	 */
	public static String deleteEntityByAny(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
		String sql = SqlStatements.buildDeleteByAny(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			withLogicDeleted,
			bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * buildDeleteByAny with the flag fixed to false.
	 */
	public static String directDeleteEntityByAny(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildDeleteByAny(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			false,
			bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}


	/**
	 * buildDeleteByAny with the flag fixed to true.
	 */
	public static String logicDeleteEntityByAny(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildDeleteByAny(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			true,
			bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Update by id through buildUpdateById. The update builders take no logic-deleted flag at all.
	 */
	public static String updateEntityById(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildUpdateById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Update by arbitrary conditions through buildUpdateByAny, again with no logic-deleted flag.
	 */
	public static String updateEntityByAny(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildUpdateByAny(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Entity exists-by-any query. Like existsBySql it reads the query-by-count setting first and
	 * clears it in finally, so the setting applies to at most this one call.
	 */
	public static String existsEntity(Map<String, Object> map, ProviderContext ctx) {
		boolean queryByCount = MapperHelperContext.isQueryExistsByCount();
		try {
			BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
			// Computed inside the try so that a failure here still reaches the finally block that
			// clears the count setting.
			boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
			String sql = SqlStatements.buildExistsByAny(
				PARAMETER_MAPPING_KEYS_FILTER, map,
				getEntityClassOrThrows(ctx),
				queryByCount,
				withLogicDeleted,
				bindingKeyModel
			);
			if (log.isDebugEnabled()) {
				log.debug("[SQL-TEXT]{}", sql);
				log.debug("[SQL-ARGS]{}", map);
			}
			return sql;
		} finally {
			MapperHelperContext.clearQueryExistsByCount();
		}
	}

	/**
	 * Same as existsEntity with the logic-deleted flag fixed to false. The count setting is still
	 * consumed.
	 */
	public static String existsEntityDirect(Map<String, Object> map, ProviderContext ctx) {
		boolean queryByCount = MapperHelperContext.isQueryExistsByCount();
		try {
			BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
			String sql = SqlStatements.buildExistsByAny(
				PARAMETER_MAPPING_KEYS_FILTER, map,
				getEntityClassOrThrows(ctx),
				queryByCount,
				false, bindingKeyModel
			);
			if (log.isDebugEnabled()) {
				log.debug("[SQL-TEXT]{}", sql);
				log.debug("[SQL-ARGS]{}", map);
			}
			return sql;
		} finally {
			MapperHelperContext.clearQueryExistsByCount();
		}
	}

	/**
	 * Same as existsEntity with the logic-deleted flag fixed to true.
	 */
	public static String existsEntityExceptLogicDeleted(Map<String, Object> map, ProviderContext ctx) {
		boolean queryByCount = MapperHelperContext.isQueryExistsByCount();
		try {
			BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
			String sql = SqlStatements.buildExistsByAny(
				PARAMETER_MAPPING_KEYS_FILTER, map,
				getEntityClassOrThrows(ctx),
				queryByCount,
				true, bindingKeyModel
			);
			if (log.isDebugEnabled()) {
				log.debug("[SQL-TEXT]{}", sql);
				log.debug("[SQL-ARGS]{}", map);
			}
			return sql;
		} finally {
			MapperHelperContext.clearQueryExistsByCount();
		}
	}

	/**
	 * Exists by id does not read or clear MapperHelperContext, so a pending query-by-count setting
	 * stays in place for the next method that does read it.
	 */
	public static String existsEntityById(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
		String sql = SqlStatements.buildExistsById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			withLogicDeleted, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * buildExistsById with the logic-deleted flag fixed to false.
	 */
	public static String existsEntityByIdDirect(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildExistsById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			false, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * buildExistsById with the logic-deleted flag fixed to true.
	 */
	public static String existsEntityByIdExceptLogicDeleted(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildExistsById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			true, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}


	/**
	 * Select by arbitrary conditions from the map, with the logic-deleted flag decided by
	 * withLogicDeleted.
	 */
	public static String selectEntity(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
		String sql = SqlStatements.buildSelectByAny(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			withLogicDeleted, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * buildSelectByAny with the flag fixed to false.
	 */
	public static String selectEntityDirect(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildSelectByAny(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			false, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}


	/**
	 * buildSelectByAny with the flag fixed to true.
	 */
	public static String selectEntityExceptLogicDeleted(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildSelectByAny(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			true, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}


	/**
	 * Select by id, with the logic-deleted flag decided by withLogicDeleted.
	 */
	public static String selectEntityById(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
		String sql = SqlStatements.buildSelectById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			withLogicDeleted, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * buildSelectById with the flag fixed to false.
	 */
	public static String selectEntityByIdDirect(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildSelectById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			false, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * buildSelectById with the flag fixed to true.
	 */
	public static String selectEntityByIdExceptLogicDeleted(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildSelectById(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			true, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * Entity count through buildCount, with the logic-deleted flag decided by withLogicDeleted,
	 * matching countBySql on the entity side.
	 */
	public static String countEntity(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		boolean withLogicDeleted = withLogicDeleted(map, ctx, bindingKeyModel);
		String sql = SqlStatements.buildCount(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			withLogicDeleted, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

	/**
	 * buildCount with the flag fixed to false.
	 */
	public static String countEntityDirect(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildCount(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			false, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}


	/**
	 * buildCount with the flag fixed to true, the last of the three-way default, Direct and
	 * ExceptLogicDeleted pattern repeated across the entity methods.
	 */
	public static String countEntityExceptLogicDeleted(Map<String, Object> map, ProviderContext ctx) {
		BindingKeyModel bindingKeyModel = getBindingKeyDefinition(ctx.getMapperMethod()).toBindingKeyModel(map);
		String sql = SqlStatements.buildCount(
			PARAMETER_MAPPING_KEYS_FILTER, map,
			getEntityClassOrThrows(ctx),
			true, bindingKeyModel
		);
		if (log.isDebugEnabled()) {
			log.debug("[SQL-TEXT]{}", sql);
			log.debug("[SQL-ARGS]{}", map);
		}
		return sql;
	}

}
