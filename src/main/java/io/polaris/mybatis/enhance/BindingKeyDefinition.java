/*
 * Holds, for each binding role such as entity, where or orderBy, a list of candidate parameter key
 * names in priority order. hasDefinition reports whether any role has candidates, without looking
 * at any parameters. toBindingKeyModel checks each role against a concrete parameter map and
 * records the first candidate key found. It returns that model frozen, or BindingKeyModel.DEFAULT
 * when no candidate of any role is present.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.collection.ObjectArrays;
import io.polaris.core.jdbc.sql.BindingKeyModel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class BindingKeyDefinition {

    /**
     * Every field below lists candidate keys for one role; a null or empty array means that role
     * is not configured and is skipped.
     */
    private String[] entity;
    private String[] where;
    private String[] orderBy;
    private String[] includeEmptyColumns;
    private String[] includeAllEmpty;
    private String[] includeColumns;
    private String[] excludeColumns;
    private String[] sql;
    private String[] whereIncludeEmptyColumns;
    private String[] whereIncludeAllEmpty;
    private String[] whereIncludeColumns;
    private String[] whereExcludeColumns;
    private String[] withLogicDeleted;

    /**
     * Reports only whether candidates are configured; a true result can still lead
     * toBindingKeyModel to return DEFAULT if none of the keys appear in the parameters.
     */
    public boolean hasDefinition() {
        return ObjectArrays.isNotEmpty(entity) ||
                ObjectArrays.isNotEmpty(where) ||
                ObjectArrays.isNotEmpty(orderBy) ||
                ObjectArrays.isNotEmpty(includeEmptyColumns) ||
                ObjectArrays.isNotEmpty(includeAllEmpty) ||
                ObjectArrays.isNotEmpty(includeColumns) ||
                ObjectArrays.isNotEmpty(excludeColumns) ||
                ObjectArrays.isNotEmpty(sql) ||
                ObjectArrays.isNotEmpty(whereIncludeEmptyColumns) ||
                ObjectArrays.isNotEmpty(whereIncludeAllEmpty) ||
                ObjectArrays.isNotEmpty(whereIncludeColumns) ||
                ObjectArrays.isNotEmpty(whereExcludeColumns) ||
                ObjectArrays.isNotEmpty(withLogicDeleted);
    }

    @Nonnull
    public BindingKeyModel toBindingKeyModel(Map<String, Object> parameterObject) {
        // A one-element array lets the static helper create the model on first match and share it
        // across all thirteen calls.
        BindingKeyModel[] modelRef = new BindingKeyModel[1];

        resolveDefinition(parameterObject, entity, modelRef, BindingKeyModel::entity);
        resolveDefinition(parameterObject, where, modelRef, BindingKeyModel::where);
        resolveDefinition(parameterObject, orderBy, modelRef, BindingKeyModel::orderBy);
        resolveDefinition(parameterObject, includeEmptyColumns, modelRef, BindingKeyModel::includeEmptyColumns);
        resolveDefinition(parameterObject, includeAllEmpty, modelRef, BindingKeyModel::includeAllEmpty);
        resolveDefinition(parameterObject, includeColumns, modelRef, BindingKeyModel::includeColumns);
        resolveDefinition(parameterObject, excludeColumns, modelRef, BindingKeyModel::excludeColumns);
        resolveDefinition(parameterObject, sql, modelRef, BindingKeyModel::sql);
        resolveDefinition(parameterObject, whereIncludeEmptyColumns, modelRef, BindingKeyModel::whereIncludeEmptyColumns);
        resolveDefinition(parameterObject, whereIncludeAllEmpty, modelRef, BindingKeyModel::whereIncludeAllEmpty);
        resolveDefinition(parameterObject, whereIncludeColumns, modelRef, BindingKeyModel::whereIncludeColumns);
        resolveDefinition(parameterObject, whereExcludeColumns, modelRef, BindingKeyModel::whereExcludeColumns);
        resolveDefinition(parameterObject, withLogicDeleted, modelRef, BindingKeyModel::withLogicDeleted);
        // For example, where = {"w", "where"} with parameters {"where": ...} sets the where role
        // to "where"; if no role matches at all, the shared DEFAULT is returned and no model is
        // built.
        return modelRef[0] == null ? BindingKeyModel.DEFAULT : modelRef[0].freeze();
    }

    // the first candidate key present in the parameters is applied; the model is created lazily
    private static void resolveDefinition(Map<String, Object> parameterObject, String[] defKeys, BindingKeyModel[] modelRef, BiConsumer<BindingKeyModel, String> setter) {
        if (ObjectArrays.isNotEmpty(defKeys)) {
            for (String key : defKeys) {
                // Matching is by key presence only, so a key mapped to null still counts.
                if (parameterObject.containsKey(key)) {
                    if (modelRef[0] == null) {
                        modelRef[0] = new BindingKeyModel();
                    }
                    setter.accept(modelRef[0], key);
                    // Stopping here keeps later, lower-priority candidates from overriding the
                    // first match.
                    return;
                }
            }
        }
    }


}
