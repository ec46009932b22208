// Stand-in for the maker's io.polaris.core.jdbc.sql.BindingKeyModel (not published here): the key under which each
// binding role is read from a statement's parameter map.
package io.polaris.core.jdbc.sql;

public class BindingKeyModel {
	/** The default keys, frozen. */
	public static final BindingKeyModel DEFAULT = new BindingKeyModel().freeze();

	private boolean frozen;
	private String entity = "_e";
	private String where = "_w";
	private String orderBy = "_o";
	private String includeEmptyColumns = "_iec";
	private String includeAllEmpty = "_ie";
	private String includeColumns = "_ic";
	private String excludeColumns = "_xc";
	private String sql = "_sql";
	private String whereIncludeEmptyColumns = "_w_iec";
	private String whereIncludeAllEmpty = "_w_ie";
	private String whereIncludeColumns = "_w_ic";
	private String whereExcludeColumns = "_w_xc";
	private String withLogicDeleted = "_w_ld";

	public BindingKeyModel freeze() {
		this.frozen = true;
		return this;
	}

	private void checkNotFrozen() {
		if (frozen) {
			throw new IllegalStateException("frozen");
		}
	}

	public String entity() {
		return entity;
	}

	public BindingKeyModel entity(String key) {
		checkNotFrozen();
		this.entity = key;
		return this;
	}

	public String where() {
		return where;
	}

	public BindingKeyModel where(String key) {
		checkNotFrozen();
		this.where = key;
		return this;
	}

	public String orderBy() {
		return orderBy;
	}

	public BindingKeyModel orderBy(String key) {
		checkNotFrozen();
		this.orderBy = key;
		return this;
	}

	public String includeEmptyColumns() {
		return includeEmptyColumns;
	}

	public BindingKeyModel includeEmptyColumns(String key) {
		checkNotFrozen();
		this.includeEmptyColumns = key;
		return this;
	}

	public String includeAllEmpty() {
		return includeAllEmpty;
	}

	public BindingKeyModel includeAllEmpty(String key) {
		checkNotFrozen();
		this.includeAllEmpty = key;
		return this;
	}

	public String includeColumns() {
		return includeColumns;
	}

	public BindingKeyModel includeColumns(String key) {
		checkNotFrozen();
		this.includeColumns = key;
		return this;
	}

	public String excludeColumns() {
		return excludeColumns;
	}

	public BindingKeyModel excludeColumns(String key) {
		checkNotFrozen();
		this.excludeColumns = key;
		return this;
	}

	public String sql() {
		return sql;
	}

	public BindingKeyModel sql(String key) {
		checkNotFrozen();
		this.sql = key;
		return this;
	}

	public String whereIncludeEmptyColumns() {
		return whereIncludeEmptyColumns;
	}

	public BindingKeyModel whereIncludeEmptyColumns(String key) {
		checkNotFrozen();
		this.whereIncludeEmptyColumns = key;
		return this;
	}

	public String whereIncludeAllEmpty() {
		return whereIncludeAllEmpty;
	}

	public BindingKeyModel whereIncludeAllEmpty(String key) {
		checkNotFrozen();
		this.whereIncludeAllEmpty = key;
		return this;
	}

	public String whereIncludeColumns() {
		return whereIncludeColumns;
	}

	public BindingKeyModel whereIncludeColumns(String key) {
		checkNotFrozen();
		this.whereIncludeColumns = key;
		return this;
	}

	public String whereExcludeColumns() {
		return whereExcludeColumns;
	}

	public BindingKeyModel whereExcludeColumns(String key) {
		checkNotFrozen();
		this.whereExcludeColumns = key;
		return this;
	}

	public String withLogicDeleted() {
		return withLogicDeleted;
	}

	public BindingKeyModel withLogicDeleted(String key) {
		checkNotFrozen();
		this.withLogicDeleted = key;
		return this;
	}
}
