/*
 * Rewrites parsed SELECT statements to apply data-permission scopes. It adds row-level WHERE
 * conditions per table and removes selected columns that a scope denies. A singleton loads scope
 * providers, a configurator and an environment provider through SPI when the class initialises.
 * getCurrentResolver turns the scope names and relation from DataAuthCtx into a where generator
 * and a column filter, and resolveSelect applies them. The provider map is concurrent and the
 * other two fields are volatile, so all can be replaced at runtime. Each plain select sees only
 * the tables named directly in its FROM and JOIN clauses.
 */
package io.polaris.mybatis.auth;

import io.polaris.core.spi.Service;
import io.polaris.core.spi.SpiLoader;
import io.polaris.core.spi.SpiLoaders;
import io.polaris.core.string.Strings;
import io.polaris.core.tuple.Tuple2;
import io.polaris.core.tuple.Tuples;
import io.polaris.mybatis.auth.consts.DataScopeRelation;
import io.polaris.mybatis.auth.impl.DefaultDataAuthConfigurator;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAuthKit {
    private static final Logger log = LoggerFactory.getLogger(DataAuthKit.class);
    /**
     * Eager singleton, so the SPI loading in the constructor runs once, when the class
     * initialises.
     */
    private static final DataAuthKit instance = new DataAuthKit();
    /**
     * Keyed by provider name. SPI loading keeps the first provider for a name (putIfAbsent), while
     * the one-argument registerDataScopeProvider replaces an existing entry.
     */
    private final Map<String, DataScopeProvider> dataScopeProviders = new ConcurrentHashMap<>();
    /**
     * When null, isMybatisInterceptorEnabled reports enabled, but the resolvers treat every scope
     * as disabled.
     */
    private volatile DataAuthConfigurator configurator;
    private volatile DataAuthEnvProvider dataAuthEnvProvider;

    private DataAuthKit() {
        // Each of the three loads has its own try, so a failure logs and leaves only that field
        // empty or null while the others still load.
        try {
            SpiLoader<DataScopeProvider> services = SpiLoaders.load(DataScopeProvider.class);
            for (Service<DataScopeProvider> service : services) {
                DataScopeProvider provider = service.getSingleton();
                String name = provider.name();
                // Providers with blank names are skipped because they could never be looked up by
                // scope name.
                if (Strings.isNotBlank(name)) {
                    log.info("加载DataScopeProvider成功：{}={}", name, provider.getClass().getName());
                    dataScopeProviders.putIfAbsent(name, provider);
                }
            }
        } catch (Exception e) {
            log.error("加载DataScopeProvider失败", e);
        }
        try {
            SpiLoader<DataAuthConfigurator> services = SpiLoaders.load(DataAuthConfigurator.class);
            DataAuthConfigurator configurator = services.getSingleton();
            // Falls back to the default configurator, so this field is null only if loading threw
            // or a caller later sets null.
            if (configurator == null) {
                configurator = new DefaultDataAuthConfigurator();
            }
            log.info("加载DataAuthConfigurator成功：{}", configurator.getClass().getName());
            this.configurator = configurator;
        } catch (Exception e) {
            log.error("加载DataAuthConfigurator失败", e);
        }
        try {
            SpiLoader<DataAuthEnvProvider> services = SpiLoaders.load(DataAuthEnvProvider.class);
            DataAuthEnvProvider dataAuthEnvProvider = services.getSingleton();
            if (dataAuthEnvProvider != null) {
                log.info("加载DataAuthEnvProvider成功：{}", dataAuthEnvProvider.getClass().getName());
            }
            // Unlike the configurator, there is no default here; the field stays null when no SPI
            // implementation exists.
            this.dataAuthEnvProvider = dataAuthEnvProvider;
        } catch (Exception e) {
            log.error("加载DataAuthEnvProvider失败", e);
        }
    }

    public static DataAuthKit instance() {
        return instance;
    }

    @Nullable
    public DataAuthConfigurator getConfigurator() {
        return configurator;
    }

    public void setConfigurator(@Nullable DataAuthConfigurator configurator) {
        this.configurator = configurator;
    }

    @Nullable
    public DataAuthEnvProvider getDataAuthEnvProvider() {
        return dataAuthEnvProvider;
    }

    public void setDataAuthEnvProvider(DataAuthEnvProvider dataAuthEnvProvider) {
        this.dataAuthEnvProvider = dataAuthEnvProvider;
    }

    @Nullable
    public DataScopeProvider getDataScopeProvider(String scopeName) {
        return dataScopeProviders.get(scopeName);
    }

    public Set<String> getDataScopeNames() {
        // The read-only view is live over the concurrent map, so it reflects later registrations
        // and removals.
        return Collections.unmodifiableSet(dataScopeProviders.keySet());
    }


    public void unregisterDataScopeProvider(String scopeName) {
        // Blank names are ignored; registration rejects them, so they are never keys.
        if (Strings.isNotBlank(scopeName)) {
            this.dataScopeProviders.remove(scopeName);
        }
    }

    public boolean registerDataScopeProvider(DataScopeProvider provider) {
        return registerDataScopeProvider(provider, true);
    }

    /**
     * Returns true only if this provider is now stored under its name. With override false, an
     * existing provider keeps its place and false is returned. A null provider or a blank name
     * also gives false.
     */
    public boolean registerDataScopeProvider(DataScopeProvider provider, boolean override) {
        if (provider == null) {
            return false;
        }
        String name = provider.name();
        if (Strings.isNotBlank(name)) {
            if (override) {
                this.dataScopeProviders.put(name, provider);
                return true;
            }
            DataScopeProvider original = this.dataScopeProviders.putIfAbsent(provider.name(), provider);
            return original == null;
        }
        return false;
    }


    /**
     * Accepts a non-empty string made only of ASCII letters, digits and underscores. For example,
     * "dept_1" gives true and "dept-1" gives false. The first and last characters are checked
     * before the loop over indexes 1 to length-2, so every character is covered; a one-character
     * name is checked only at index 0.
     */
    public boolean isStandardName(@Nullable String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        char[] chs = name.toCharArray();
        if (!isStandardChar(chs[0])) {
            return false;
        }
        if (chs.length > 1) {
            if (!isStandardChar(chs[chs.length - 1])) {
                return false;
            }
        }
        for (int i = 1; i < chs.length - 1; i++) {
            if (!isStandardChar(chs[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * ASCII ranges only, so non-ASCII letters are rejected.
     */
    private boolean isStandardChar(char ch) {
        if (ch >= '0' && ch <= '9') {
            return true;
        } else if (ch >= 'a' && ch <= 'z') {
            return true;
        } else if (ch >= 'A' && ch <= 'Z') {
            return true;
        } else if (ch == '_') {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMybatisInterceptorEnabled() {
        // A missing configurator counts as enabled.
        return this.configurator == null || this.configurator.isMybatisInterceptorEnabled();
    }

    @Nonnull
    public Tuple2<TableWhereGenerator, TableColumnFilter> getCurrentResolver() {
        // Scopes and relation are read once and captured by both lambdas, so the returned pair
        // reflects the context at this call. Empty scopes give (null, null), and resolveSelect
        // then returns the SQL unchanged.
        Set<String> scopes = DataAuthCtx.getComputedScopes();
        if (scopes.isEmpty()) {
            return Tuples.of(null, null);
        }
        DataScopeRelation relation = DataAuthCtx.getComputedRelation();
        // Each enabled scope that has a provider contributes "(where)" for a table, and these are
        // joined by the relation. The per-table groups are joined with AND. For example, with
        // scopes {org, self}, relation OR and tables t1 and t2, the result is "((org1) OR (self1))
        // AND ((org2) OR (self2))". Returns null when nothing was produced.
        TableWhereGenerator whereGenerator = tables -> {
            if (tables == null || tables.isEmpty()) {
                return null;
            }
            StringBuilder whereSql = new StringBuilder();
            // Any relation other than AND falls through to OR.
            String conj = relation == DataScopeRelation.AND ? " AND " : " OR ";
            for (Table table : tables) {
                String tableName = table.getName();
                if (Strings.isBlank(tableName)) {
                    continue;
                }
                StringBuilder tableSql = new StringBuilder();
                // The alias is passed so the provider can qualify columns the way the query refers
                // to the table.
                String tableAlias = table.getAlias() == null ? null : table.getAlias().getName();
                for (String scope : scopes) {
                    // The configurator and the provider map are read at each call, not when the
                    // lambda is created, so runtime changes take effect.
                    boolean scopeEnabled = this.configurator != null && this.configurator.isScopeEnabled(tableName, scope);
                    if (scopeEnabled) {
                        DataScopeProvider provider = this.dataScopeProviders.get(scope);
                        if (provider == null) {
                            continue;
                        }
                        String where = provider.where(tableName, tableAlias);
                        if (Strings.isNotBlank(where)) {
                            if (tableSql.length() > 0) {
                                tableSql.append(conj);
                            }
                            tableSql.append("(").append(where).append(")");
                        }
                    }
                }
                if (tableSql.length() > 0) {
                    if (whereSql.length() > 0) {
                        whereSql.append(" AND ");
                    }
                    whereSql.append("(").append(tableSql).append(")");
                }
            }
            if (whereSql.length() == 0) {
                return null;
            }
            return whereSql.toString();
        };
        // Decides whether a column stays. Under AND, every enabled scope with a provider must
        // select it. Otherwise one selecting provider is enough. With no such scope, the column is
        // kept. For example, under OR, provider answers of false then true give true, false and
        // false give false, and no providers give true.
        TableColumnFilter columnFilter = (table, columnName) -> {
            String tableName = table.getName();
            // A table without a name keeps all of its columns.
            if (Strings.isBlank(tableName)) {
                return true;
            }
            if (relation == DataScopeRelation.AND) {
                for (String scope : scopes) {
                    boolean scopeEnabled = this.configurator != null && this.configurator.isScopeEnabled(tableName, scope);
                    if (scopeEnabled) {
                        DataScopeProvider provider = this.dataScopeProviders.get(scope);
                        if (provider == null) {
                            continue;
                        }
                        boolean selected = provider.select(tableName, columnName);
                        if (!selected) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                boolean denied = false;
                for (String scope : scopes) {
                    boolean scopeEnabled = this.configurator != null && this.configurator.isScopeEnabled(tableName, scope);
                    if (scopeEnabled) {
                        DataScopeProvider provider = this.dataScopeProviders.get(scope);
                        if (provider == null) {
                            continue;
                        }
                        boolean selected = provider.select(tableName, columnName);
                        if (selected) {
                            return true;
                        } else {
                            denied = true;
                        }
                    }
                }
                return !denied;
            }
        };
        return Tuples.of(whereGenerator, columnFilter);
    }


    /**
     * Uses the current context. With no scopes, both resolvers are null and the SQL is returned
     * without being parsed.
     */
    public String resolveSelect(@Nonnull String sql) throws JSQLParserException {
        Tuple2<TableWhereGenerator, TableColumnFilter> tuple = this.getCurrentResolver();
        TableWhereGenerator whereGenerator = tuple.getFirst();
        TableColumnFilter columnFilter = tuple.getSecond();
        return this.resolveSelect(sql, whereGenerator, columnFilter);
    }

    public String resolveSelect(@Nonnull String sql, @Nullable TableWhereGenerator whereGenerator) throws JSQLParserException {
        return resolveSelect(sql, whereGenerator, null);
    }

    public String resolveSelect(@Nonnull String sql, @Nullable TableColumnFilter columnFilter) throws JSQLParserException {
        return resolveSelect(sql, null, columnFilter);
    }

    /**
     * Parses and re-renders only when at least one resolver exists. Non-SELECT statements return
     * the original text. A JSQLParserException propagates to the caller.
     */
    public String resolveSelect(@Nonnull String sql, @Nullable TableWhereGenerator whereGenerator, @Nullable TableColumnFilter columnFilter) throws JSQLParserException {
        if (whereGenerator == null && columnFilter == null) {
            return sql;
        }
        Statement stmt = CCJSqlParserUtil.parse(sql);
        if (!resolveSelect(stmt, whereGenerator, columnFilter)) {
            return sql;
        }
        // toString re-renders the whole modified statement, so whitespace and formatting can
        // differ from the input.
        return stmt.toString();
    }

    /**
     * Mutates stmt in place. Returns true whenever it was a Select and was processed, even if no
     * condition or column changed.
     */
    public boolean resolveSelect(@Nonnull Statement stmt, TableWhereGenerator whereGenerator, TableColumnFilter columnFilter) throws JSQLParserException {
        if (whereGenerator == null && columnFilter == null) {
            return false;
        }
        if (!(stmt instanceof Select)) {
            return false;
        }
        SelectBody selectBody = ((Select) stmt).getSelectBody();
        resolve(selectBody, whereGenerator, columnFilter);
        // WITH items are processed after the main body, each through the SelectBody dispatcher.
        List<WithItem> withItemsList = ((Select) stmt).getWithItemsList();
        if (withItemsList != null && !withItemsList.isEmpty()) {
            for (WithItem withItem : withItemsList) {
                resolve(withItem, whereGenerator, columnFilter);
            }
        }
        return true;
    }

    /**
     * Dispatches on the body type. Each branch of a set operation is resolved separately with its
     * own table map. Other body types are left untouched.
     */
    private void resolve(SelectBody selectBody, TableWhereGenerator whereGenerator, TableColumnFilter columnFilter) throws JSQLParserException {
        if (selectBody instanceof PlainSelect) {
            PlainSelect plainSelect = (PlainSelect) selectBody;
            resolve(plainSelect, whereGenerator, columnFilter);
        } else if (selectBody instanceof WithItem) {
            WithItem withItem = (WithItem) selectBody;
            if (withItem.getSubSelect() != null) {
                resolve(withItem.getSubSelect().getSelectBody(), whereGenerator, columnFilter);
            }
        } else if (selectBody instanceof SetOperationList) {
            SetOperationList operationList = (SetOperationList) selectBody;
            if (operationList.getSelects() != null && !operationList.getSelects().isEmpty()) {
                List<SelectBody> plainSelects = operationList.getSelects();
                for (SelectBody plainSelect : plainSelects) {
                    resolve(plainSelect, whereGenerator, columnFilter);
                }
            }
        }
    }

    private void resolve(PlainSelect plainSelect, TableWhereGenerator whereGenerator, TableColumnFilter columnFilter) throws JSQLParserException {
        // LinkedHashMap keeps FROM and JOIN order, so conditions come out in a stable order. Keys
        // are the alias or else the name, so the same unaliased table twice collapses into one
        // entry, with the later one kept.
        Map<String, Table> tables = new LinkedHashMap<>();
        FromItem fromItem = plainSelect.getFromItem();
        fetchTables(tables, fromItem);
        List<Join> joins = plainSelect.getJoins();
        if (joins != null) {
            for (Join join : joins) {
                FromItem item = join.getRightItem();
                fetchTables(tables, item);
            }
        }
        if (whereGenerator != null) {
            // The generated text is trimmed, and a blank result skips the step. Provider output
            // that is not a valid condition throws JSQLParserException here.
            String conditionSql = Strings.trimToNull(whereGenerator.apply(tables.values()));
            if (conditionSql != null) {
                Expression expr = CCJSqlParserUtil.parseCondExpression(conditionSql);
                Expression where = plainSelect.getWhere();
                if (where == null) {
                    plainSelect.setWhere(expr);
                } else {
                    // Wrapping both sides keeps precedence. An existing "a OR b" plus "c" becomes
                    // "(a OR b) AND (c)" instead of "a OR b AND c".
                    if (!(where instanceof Parenthesis)) {
                        where = new Parenthesis(where);
                    }
                    if (!(expr instanceof Parenthesis)) {
                        expr = new Parenthesis(expr);
                    }
                    AndExpression andExpression = new AndExpression(where, expr);
                    plainSelect.setWhere(andExpression);
                }
            }
        }
        if (columnFilter != null) {
            List<SelectItem> selectItems = plainSelect.getSelectItems();
            Iterator<SelectItem> iter = selectItems.iterator();
            while (iter.hasNext()) {
                SelectItem selectItem = iter.next();
                if (selectItem instanceof SelectExpressionItem) {
                    Alias alias = ((SelectExpressionItem) selectItem).getAlias();
                    Expression expression = ((SelectExpressionItem) selectItem).getExpression();
                    if (expression instanceof Column) {
                        Table colTable = ((Column) expression).getTable();
                        // Only qualified columns such as "a.col" are checked. Unqualified columns,
                        // other expressions and star items always stay.
                        if (colTable != null) {
                            String tableAlias = colTable.getName();
                            // The qualifier is matched against alias-or-name keys, so "a.col"
                            // finds the table aliased "a".
                            Table table = tables.get(tableAlias);
                            if (table != null) {
                                boolean filtered = columnFilter.apply(table, ((Column) expression).getColumnName());
                                // A filter result of true keeps the item; false removes it from
                                // the select list in place.
                                if (!filtered) {
                                    iter.remove();
                                }
                            }
                        }
                    }
                } else if (selectItem instanceof AllTableColumns) {

                } else if (selectItem instanceof AllColumns) {

                }
            }
        }
    }

    private void fetchTables(Map<String, Table> tables, FromItem fromItem) {
        // Only plain tables are recorded. Subqueries in FROM or JOIN are neither added nor
        // descended into.
        if (fromItem instanceof Table) {
            Alias alias = ((Table) fromItem).getAlias();
            if (alias != null) {
                tables.put(alias.getName(), (Table) fromItem);
            } else {
                tables.put(((Table) fromItem).getName(), (Table) fromItem);
            }
        }
    }


}
