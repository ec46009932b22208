/*
 * Wraps a MyBatis Configuration so mapped statements can be added, removed and replaced by editing
 * its private mappedStatements map directly. The constructor reads that map once, through a
 * private getter handle or, failing that, a reflective field read. When no map is obtained, add
 * and put fall back to Configuration.addMappedStatement, and the remove and replace operations
 * throw UnsupportedOperationException.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.reflect.Methods;
import io.polaris.core.reflect.Reflects;

import java.lang.invoke.MethodHandle;
import java.util.Map;
import java.util.function.Function;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;

@SuppressWarnings("unchecked")
public class ConfigurationHelper {
    private final Configuration configuration;
    private final Map<String, MappedStatement> mappedStatements;

    public static ConfigurationHelper of(Configuration configuration) {
        return new ConfigurationHelper(configuration);
    }

    private ConfigurationHelper(Configuration configuration) {
        this.configuration = configuration;
        // The raw Map.class is cast to the parameterised type the getter lookup expects.
        Class<Map<String, MappedStatement>> fieldType = (Class) Map.class;
        Map<String, MappedStatement> mappedStatements = null;
        try {
            MethodHandle methodHandle = Methods.findPrivateGetter(Configuration.class, "mappedStatements", fieldType);
            // invokeExact requires the call's static types to match the handle, Configuration in
            // and Map out, so this cast is needed.
            mappedStatements = (Map<String, MappedStatement>) methodHandle.invokeExact(configuration);
        } catch (Throwable e) {
            // Any failure of the handle path lands here; if this read also yields null, the null
            // checks in each method take over.
            mappedStatements = (Map<String, MappedStatement>) Reflects.getFieldValueQuietly(configuration, "mappedStatements");
        }
        this.mappedStatements = mappedStatements;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void addMappedStatement(MappedStatement ms) {
        if (mappedStatements == null) {
            configuration.addMappedStatement(ms);
            return;
        }
        // A null statement is ignored when writing the map directly.
        if (ms != null) {
            mappedStatements.put(ms.getId(), ms);
        }
    }

    public void putMappedStatement(MappedStatement ms) {
        if (mappedStatements == null) {
            configuration.addMappedStatement(ms);
            return;
        }
        String statementId = ms.getId();
        // The existing entry is removed first so the put never meets an existing key, letting put
        // overwrite where add would not.
        if (mappedStatements.containsKey(statementId)) {
            mappedStatements.remove(statementId);
        }
        mappedStatements.put(statementId, ms);
    }


    public MappedStatement removeMappedStatement(String statementId) {
        if (mappedStatements == null) {
            throw new UnsupportedOperationException();
        }
        return mappedStatements.remove(statementId);
    }

    public void replaceMappedStatement(String statementId, MappedStatement newer) {
        if (mappedStatements == null) {
            throw new UnsupportedOperationException();
        }
        // Nothing happens when statementId is absent; the new statement is stored under its own
        // id, which may differ from statementId.
        if (mappedStatements.containsKey(statementId)) {
            mappedStatements.remove(statementId);
            addMappedStatement(newer);
        }
    }

    public void replaceMappedStatement(String statementId, Function<MappedStatement, MappedStatement> replaced) {
        if (mappedStatements == null) {
            throw new UnsupportedOperationException();
        }
        if (mappedStatements.containsKey(statementId)) {
            MappedStatement existed = mappedStatements.get(statementId);
            // The function receives the current statement and its result is stored; a null result
            // removes the entry without adding anything.
            MappedStatement newer = replaced.apply(existed);
            mappedStatements.remove(statementId);
            addMappedStatement(newer);
        }
    }

    public void addOrReplaceMappedStatement(String statementId, Function<MappedStatement, MappedStatement> replaced) {
        if (mappedStatements == null) {
            throw new UnsupportedOperationException();
        }
        if (mappedStatements.containsKey(statementId)) {
            MappedStatement existed = mappedStatements.get(statementId);
            MappedStatement newer = replaced.apply(existed);
            mappedStatements.remove(statementId);
            addMappedStatement(newer);
        } else {
            // When no statement exists, the function is called with null, so it must handle that
            // case.
            addMappedStatement(replaced.apply(null));
        }
    }
}
