package io.polaris.mybatis.auth;

import java.util.Collection;

import net.sf.jsqlparser.schema.Table;

/**
 * Table Where条件生成器
 */
public interface TableWhereGenerator {

    /**
     * @param tables 查询涉及的表列表
     * @return where 条件表达式
     */
    String apply(Collection<Table> tables);
}
