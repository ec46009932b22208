/*
 * Merges several named data-scope providers, looked up by name through DataAuthKit, into one
 * provider. where() wraps each non-blank fragment in parentheses and joins them with AND or OR as
 * compositeRelation() says, OR by default. select() needs every provider found to allow the column
 * under AND, and any one of them under OR. Names with no registered provider are skipped in both
 * methods.
 */
package io.polaris.mybatis.auth;

import io.polaris.core.string.Strings;
import io.polaris.mybatis.auth.consts.DataScopeRelation;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface CompositeDataScopeProvider extends DataScopeProvider {

    Set<String> compositeNames();

    default DataScopeRelation compositeRelation() {
        return DataScopeRelation.OR;
    }

    @Override
    default String where(@Nonnull String tableName, @Nullable String tableAlias) {
        Set<String> names = compositeNames();
        // No names means no restriction: where() gives null here and select() gives true.
        if (names == null || names.isEmpty()) {
            return null;
        }
        DataScopeRelation relation = compositeRelation();
        // Any relation other than AND, null included, joins with OR.
        String conj = relation == DataScopeRelation.AND ? " AND " : " OR ";
        StringBuilder sql = new StringBuilder();
        for (String name : names) {
            DataScopeProvider provider = DataAuthKit.instance().getDataScopeProvider(name);
            if (provider == null) {
                continue;
            }
            String where = provider.where(tableName, tableAlias);
            if (Strings.isNotBlank(where)) {
                // The separator goes only between fragments, so a=1 and b=2 under OR give (a=1) OR
                // (b=2).
                if (sql.length() > 0) {
                    sql.append(conj);
                }
                // The parentheses stop an inner AND or OR in one fragment from binding across the
                // join.
                sql.append("(").append(where).append(")");
            }
        }
        // Reached as null when every provider was missing or gave a blank fragment.
        if (sql.length() == 0) {
            return null;
        }
        return sql.toString();
    }

    @Override
    default boolean select(@Nonnull String tableName, String columnName) {
        Set<String> names = compositeNames();
        if (names == null || names.isEmpty()) {
            return true;
        }
        DataScopeRelation relation = compositeRelation();
        // Only AND takes this all-must-allow path; OR or null falls through to the any-allows loop
        // below.
        if (relation == DataScopeRelation.AND) {
            for (String name : names) {
                DataScopeProvider provider = DataAuthKit.instance().getDataScopeProvider(name);
                if (provider == null) {
                    continue;
                }
                boolean selected = provider.select(tableName, columnName);
                if (!selected) {
                    return false;
                }
            }
            return true;
        }
        // Set once a provider that was found refuses; if no provider was found at all, the method
        // returns true.
        boolean denied = false;
        for (String name : names) {
            DataScopeProvider provider = DataAuthKit.instance().getDataScopeProvider(name);
            if (provider == null) {
                continue;
            }
            boolean selected = provider.select(tableName, columnName);
            if (selected) {
                return true;
            }
            denied = true;
        }
        return !denied;
    }
}
