package io.polaris.mybatis.auth;

import net.sf.jsqlparser.schema.Table;

/**
 * Table 列过滤器
 */
public interface TableColumnFilter {

    /**
     * @param table      列所属的表
     * @param columnName 列名
     * @return true=可查询 or false=需要排除
     */
    boolean apply(Table table, String columnName);

}
