/*
 * Carries a scope relation together with included and excluded scope-name sets; of() simply calls
 * the constructor.
 */
package io.polaris.mybatis.auth;

import io.polaris.mybatis.auth.consts.DataScopeRelation;

import java.util.Set;

public class DataAuthEnv {
    /**
     * The final fields fix the references, but the sets are stored exactly as passed, with no copy
     * and no null check, so later changes to them show through the getters.
     */
    final DataScopeRelation relation;
    final Set<String> includedScopes;
    final Set<String> excludedScopes;

    public DataAuthEnv(DataScopeRelation relation, Set<String> includedScopes, Set<String> excludedScopes) {
        this.relation = relation;
        this.includedScopes = includedScopes;
        this.excludedScopes = excludedScopes;
    }

    public static DataAuthEnv of(DataScopeRelation relation, Set<String> includedScopes, Set<String> excludedScopes) {
        return new DataAuthEnv(relation, includedScopes, excludedScopes);
    }

    public DataScopeRelation getRelation() {
        return relation;
    }

    public Set<String> getIncludedScopes() {
        return includedScopes;
    }

    public Set<String> getExcludedScopes() {
        return excludedScopes;
    }
}
