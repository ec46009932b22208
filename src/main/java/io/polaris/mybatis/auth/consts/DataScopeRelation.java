package io.polaris.mybatis.auth.consts;

/**
 * UNSET is the DataScope default, meaning no relation was chosen.
 */
public enum DataScopeRelation {
	/**
	 * 未设定
	 */
	UNSET,
	/**
	 * 交集
	 */
	AND,
	/**
	 * 并集
	 */
	OR
}
