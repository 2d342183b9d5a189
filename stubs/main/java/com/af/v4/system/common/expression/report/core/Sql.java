/*
 * 替身（stub）：代替af报表引擎的 Sql：报表中的一条SQL，name、sql文本、参数表达式param。
 */
package com.af.v4.system.common.expression.report.core;

public class Sql {
    public final String name;
    public final String sql;
    public final String param;

    public Sql(String name, String sql, String param) {
        this.name = name;
        this.sql = sql;
        this.param = param;
    }
}
