/*
 * Holds per-statement metadata for MyBatis mapped statements and applies it through a
 * StatementBuilder. For inserts and updates it registers generated-key columns, and for selects it
 * turns each ResultMappingMeta into a MyBatis ResultMapping and installs the list with a result
 * Java type. Fields are final and set once through the constructor, usually by the nested
 * builders. applyTo is the only method that changes a statement; the other members carry, copy or
 * print the values.
 */
package io.polaris.mybatis.enhance;

import io.polaris.core.collection.Iterables;
import io.polaris.core.jdbc.ColumnMeta;
import io.polaris.core.string.Strings;
import io.polaris.mybatis.interceptor.StatementBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.ResultFlag;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

/**
 * 增强的自动映射元数据：插入/更新时设置自动生成列，查询时设置自定义结果映射
 */
public class EnhancedAutoMapperMeta {

    //插入/更新时的自动生成列
    private final List<ColumnMeta> autoColumns;
    /**
     * Passed through Strings.trimToNull before it reaches useGeneratedKeys, so the raw value is
     * kept here and normalised only at use.
     */
    private final String autoColumnPrefix;
    //自定义结果映射
    private final List<ResultMappingMeta> resultMappings;
    /**
     * Required for the select branch: if it is null, applyTo ignores resultMappings even when the
     * list has entries.
     */
    private final Class<?> resultJavaType;

    /**
     * 将元数据应用到语句上
     *
     * @param statementBuilder 语句构建器
     * @param sqlCommandType   语句类型
     * @return 是否修改了语句
     */
    public boolean applyTo(StatementBuilder statementBuilder, SqlCommandType sqlCommandType) {
        // Becomes true only when one of the branches below actually calls the statement builder,
        // so callers can tell a no-op apart.
        boolean modified = false;
        // A null sqlCommandType matches neither this test nor the SELECT test, because equals on
        // an enum constant with null is false, so applyTo returns false.
        if (SqlCommandType.INSERT.equals(sqlCommandType) || SqlCommandType.UPDATE.equals(sqlCommandType)) {
            if (Iterables.isNotEmpty(autoColumns)) {
                KeyGenerator keyGenerator = statementBuilder.keyGenerator();
                // Generated keys are set only when the statement has a NoKeyGenerator. A statement
                // that already has any other key generator is left untouched, so its explicit
                // setting wins over these auto columns.
                if (keyGenerator instanceof NoKeyGenerator) {
                    statementBuilder.useGeneratedKeys(autoColumns, Strings.trimToNull(autoColumnPrefix));
                    modified = true;
                }
            }
        }
        if (SqlCommandType.SELECT.equals(sqlCommandType)) {
            // All three conditions must hold. For example, two mappings with a null
            // resultJavaType, or an empty list with a type, both leave the statement unchanged.
            if (resultMappings != null && !resultMappings.isEmpty() && resultJavaType != null) {
                List<ResultMapping> mappings = new ArrayList<>();
                for (ResultMappingMeta resultMappingMeta : this.resultMappings) {
                    // Builds one ResultMapping per meta, in list order, against the statement's
                    // own configuration; property is always passed, whether or not it is null.
                    ResultMapping.Builder builder = new ResultMapping.Builder(statementBuilder.getConfiguration(),
                            resultMappingMeta.property());
                    // An instance handler takes precedence. The handler class is resolved only
                    // when no instance is given, and it is resolved with the meta's javaType,
                    // which may itself be null.
                    if (resultMappingMeta.typeHandler != null) {
                        builder.typeHandler(resultMappingMeta.typeHandler);
                    } else if (resultMappingMeta.typeHandlerClass != null) {
                        TypeHandler<?> typeHandler = statementBuilder.resolveTypeHandler(resultMappingMeta.javaType, resultMappingMeta.typeHandlerClass);
                        builder.typeHandler(typeHandler);
                    }

                    // Each optional attribute is set only when non-null, so an unset field keeps
                    // whatever default ResultMapping.Builder has rather than being overwritten
                    // with null.
                    if (resultMappingMeta.column != null) {
                        builder.column(resultMappingMeta.column);
                    }
                    if (resultMappingMeta.javaType != null) {
                        builder.javaType(resultMappingMeta.javaType);
                    }
                    if (resultMappingMeta.jdbcType != null) {
                        builder.jdbcType(resultMappingMeta.jdbcType);
                    }
                    if (resultMappingMeta.columnPrefix != null) {
                        builder.columnPrefix(resultMappingMeta.columnPrefix);
                    }
                    if (resultMappingMeta.flags != null) {
                        builder.flags(resultMappingMeta.flags);
                    }
                    mappings.add(builder.build());
                }
                // Hands over the complete list together with resultJavaType in a single call,
                // after every mapping has been built.
                statementBuilder.useResultMappings(this.resultJavaType, mappings);
                modified = true;
            }
        }
        return modified;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The new builder receives the same list references, not copies, so changing a list through it
     * also affects this instance.
     */
    public Builder toBuilder() {
        return new Builder().autoColumns(autoColumns).autoColumnPrefix(autoColumnPrefix).resultMappings(resultMappings)
                .resultJavaType(resultJavaType);
    }

    /**
     * Stores the arguments as given, with no null checks or defensive copies.
     */
    public EnhancedAutoMapperMeta(final List<ColumnMeta> autoColumns, final String autoColumnPrefix,
            final List<ResultMappingMeta> resultMappings, final Class<?> resultJavaType) {
        this.autoColumns = autoColumns;
        this.autoColumnPrefix = autoColumnPrefix;
        this.resultMappings = resultMappings;
        this.resultJavaType = resultJavaType;
    }

    public List<ColumnMeta> autoColumns() {
        return autoColumns;
    }

    public String autoColumnPrefix() {
        return autoColumnPrefix;
    }

    public List<ResultMappingMeta> resultMappings() {
        return resultMappings;
    }

    public Class<?> resultJavaType() {
        return resultJavaType;
    }

    /**
     * Its constructor is package-private, so code outside this package obtains one from builder()
     * or toBuilder(). All fields start null, and a build with no setters gives a meta whose select
     * branch in applyTo is skipped.
     */
    public static class Builder {
        private List<ColumnMeta> autoColumns;
        private String autoColumnPrefix;
        private List<ResultMappingMeta> resultMappings;
        private Class<?> resultJavaType;

        Builder() {}

        public Builder autoColumns(final List<ColumnMeta> autoColumns) {
            this.autoColumns = autoColumns;
            return this;
        }

        public Builder autoColumnPrefix(final String autoColumnPrefix) {
            this.autoColumnPrefix = autoColumnPrefix;
            return this;
        }

        public Builder resultMappings(final List<ResultMappingMeta> resultMappings) {
            this.resultMappings = resultMappings;
            return this;
        }

        public Builder resultJavaType(final Class<?> resultJavaType) {
            this.resultJavaType = resultJavaType;
            return this;
        }

        public EnhancedAutoMapperMeta build() {
            return new EnhancedAutoMapperMeta(autoColumns, autoColumnPrefix, resultMappings, resultJavaType);
        }

        /**
         * Prints the builder's current, possibly incomplete, values, which helps when inspecting a
         * half-configured builder.
         */
        @Override
        public String toString() {
            return "EnhancedAutoMapperMeta.Builder(autoColumns=" + autoColumns + ", autoColumnPrefix="
                    + autoColumnPrefix + ", resultMappings=" + resultMappings + ", resultJavaType=" + resultJavaType
                    + ")";
        }
    }


    /**
     * Describes one property-to-column mapping. Its fields mirror the ResultMapping.Builder
     * settings that applyTo copies across, and each field except property is applied only when
     * non-null.
     */
    public static class ResultMappingMeta {
        private final String property;
        private final String column;
        private final Class<?> javaType;
        private final JdbcType jdbcType;
        /**
         * Consulted only when typeHandler is null; otherwise it is ignored entirely.
         */
        private final Class<? extends TypeHandler<?>> typeHandlerClass;
        private final TypeHandler<?> typeHandler;
        private final String columnPrefix;
        /**
         * Passed to the MyBatis builder as is, so for example a list holding ResultFlag.ID marks
         * this mapping as an identifier column.
         */
        private final List<ResultFlag> flags;

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Copies all eight fields into a fresh builder; the flags list and the handler instance
         * are shared, not duplicated.
         */
        public Builder toBuilder() {
            return new Builder().property(property).column(column).javaType(javaType).jdbcType(jdbcType)
                    .typeHandlerClass(typeHandlerClass).typeHandler(typeHandler).columnPrefix(columnPrefix).flags(flags);
        }

        public ResultMappingMeta(final String property, final String column, final Class<?> javaType,
                final JdbcType jdbcType, final Class<? extends TypeHandler<?>> typeHandlerClass,
                final TypeHandler<?> typeHandler, final String columnPrefix, final List<ResultFlag> flags) {
            this.property = property;
            this.column = column;
            this.javaType = javaType;
            this.jdbcType = jdbcType;
            this.typeHandlerClass = typeHandlerClass;
            this.typeHandler = typeHandler;
            this.columnPrefix = columnPrefix;
            this.flags = flags;
        }

        public String property() {
            return property;
        }

        public String column() {
            return column;
        }

        public Class<?> javaType() {
            return javaType;
        }

        public JdbcType jdbcType() {
            return jdbcType;
        }

        public Class<? extends TypeHandler<?>> typeHandlerClass() {
            return typeHandlerClass;
        }

        public TypeHandler<?> typeHandler() {
            return typeHandler;
        }

        public String columnPrefix() {
            return columnPrefix;
        }

        public List<ResultFlag> flags() {
            return flags;
        }

        public static class Builder {
            private String property;
            private String column;
            private Class<?> javaType;
            private JdbcType jdbcType;
            private Class<? extends TypeHandler<?>> typeHandlerClass;
            private TypeHandler<?> typeHandler;
            private String columnPrefix;
            private List<ResultFlag> flags;

            /**
             * Package-private like the outer builder, so outside code reaches it through
             * ResultMappingMeta.builder() or toBuilder().
             */
            Builder() {}

            public Builder property(final String property) {
                this.property = property;
                return this;
            }

            public Builder column(final String column) {
                this.column = column;
                return this;
            }

            public Builder javaType(final Class<?> javaType) {
                this.javaType = javaType;
                return this;
            }

            public Builder jdbcType(final JdbcType jdbcType) {
                this.jdbcType = jdbcType;
                return this;
            }

            public Builder typeHandlerClass(final Class<? extends TypeHandler<?>> typeHandlerClass) {
                this.typeHandlerClass = typeHandlerClass;
                return this;
            }

            public Builder typeHandler(final TypeHandler<?> typeHandler) {
                this.typeHandler = typeHandler;
                return this;
            }

            public Builder columnPrefix(final String columnPrefix) {
                this.columnPrefix = columnPrefix;
                return this;
            }

            public Builder flags(final List<ResultFlag> flags) {
                this.flags = flags;
                return this;
            }

            /**
             * Passes the fields in constructor order without validation, so a missing property or
             * column is only noticed later, when applyTo builds the MyBatis mapping.
             */
            public ResultMappingMeta build() {
                return new ResultMappingMeta(property, column, javaType, jdbcType, typeHandlerClass, typeHandler,
                        columnPrefix, flags);
            }

            /**
             * Lists every field, including both handler forms, so you can see which one applyTo
             * would choose.
             */
            @Override
            public String toString() {
                return "EnhancedAutoMapperMeta.ResultMappingMeta.Builder(property=" + property + ", column=" + column
                        + ", javaType=" + javaType + ", jdbcType=" + jdbcType + ", typeHandlerClass=" + typeHandlerClass
                        + ", typeHandler=" + typeHandler + ", columnPrefix=" + columnPrefix + ", flags=" + flags + ")";
            }
        }
    }

}
