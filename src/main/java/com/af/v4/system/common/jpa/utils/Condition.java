package com.af.v4.system.common.jpa.utils;

import cn.hutool.core.util.StrUtil;

import java.util.stream.Stream;

import org.json.JSONArray;

public class Condition {

    private final StringBuilder conditionValue;

    private Condition() {
        this.conditionValue = new StringBuilder();
    }

    /**
     * 获取条件对象实例
     */
    public static Condition build() {
        return new Condition();
    }

    /**
     * 拼接WHERE条件
     *
     * @param queryType 查询类型
     * @param column    条件列
     * @param value     比较值
     */
    private Condition appendCondition(QueryType queryType, String column, Object value) {
        if (queryType == QueryType.IS_NULL || queryType == QueryType.IS_NOT_NULL) {
            this.conditionValue.append(column).append(" ").append(queryType.value);
        } else {
            this.conditionValue.append(column).append(" ").append(queryType.value).append(" '").append(quote(value)).append("'");
        }
        return this;
    }

    /**
     * 转义字符串字面量中的单引号
     *
     * @param value 比较值
     */
    private static String quote(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 拼接且条件
     */
    public Condition and() {
        this.conditionValue.append(" AND ");
        return this;
    }

    /**
     * 拼接或条件
     */
    public Condition or() {
        this.conditionValue.append(" OR ");
        return this;
    }

    /**
     * 等于
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition eq(String column, Object value) {
        QueryType queryType = StrUtil.equalsIgnoreCase(value == null ? "NULL" : value.toString(), "NULL") ? QueryType.IS_NULL : QueryType.EQUALS;
        return appendCondition(queryType, column, value);
    }

    /**
     * 不等于
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition neq(String column, Object value) {
        QueryType queryType = StrUtil.equalsIgnoreCase(value == null ? "NULL" : value.toString(), "NULL") ? QueryType.IS_NOT_NULL : QueryType.NOT_EQUALS;
        return appendCondition(queryType, column, value);
    }

    /**
     * 大于
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition gt(String column, Object value) {
        return appendCondition(QueryType.GREATER_THEN, column, value);
    }

    /**
     * 大于等于
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition gtEquals(String column, Object value) {
        return appendCondition(QueryType.GREATER_EQUALS_THEN, column, value);
    }

    /**
     * 小于
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition lt(String column, Object value) {
        return appendCondition(QueryType.LESS_THEN, column, value);
    }

    /**
     * 小于等于
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition ltEquals(String column, Object value) {
        return appendCondition(QueryType.LESS_EQUALS_THEN, column, value);
    }

    /**
     * between
     *
     * @param column     条件列
     * @param beginValue 开始比较值
     * @param endValue   结束比较值
     */
    public Condition between(String column, Object beginValue, Object endValue) {
        this.conditionValue.append(column).append(" BETWEEN '").append(quote(beginValue)).append("' AND '").append(quote(endValue)).append("'");
        return this;
    }

    /**
     * 全模糊
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition like(String column, Object value) {
        this.conditionValue.append(column).append(" LIKE '%").append(quote(value)).append("%'");
        return this;
    }

    /**
     * 前模糊
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition rightLike(String column, Object value) {
        this.conditionValue.append(column).append(" LIKE '").append(quote(value)).append("%'");
        return this;
    }

    /**
     * 后模糊
     *
     * @param column 条件列
     * @param value  比较值
     */
    public Condition leftLike(String column, Object value) {
        this.conditionValue.append(column).append(" LIKE '%").append(quote(value)).append("'");
        return this;
    }

    /**
     * not in
     *
     * @param column     条件列
     * @param arrayValue 数组比较值
     */
    public Condition notIn(String column, String... arrayValue) {
        return notIn(column, new JSONArray(arrayValue));
    }

    /**
     * not in
     *
     * @param column 条件列
     * @param values JSON数组比较值
     */
    public Condition notIn(String column, JSONArray values) {
        this.conditionValue.append(column).append(" NOT IN (");
        for (Object value : values) {
            this.conditionValue.append("'").append(quote(value)).append("',");
        }
        this.conditionValue.deleteCharAt(this.conditionValue.length() - 1).append(")");
        return this;
    }

    /**
     * in
     *
     * @param column     条件列
     * @param arrayValue 数组比较值
     */
    public Condition in(String column, String... arrayValue) {
        return in(column, new JSONArray(arrayValue));
    }

    /**
     * in
     *
     * @param column 条件列
     * @param values JSON数组比较值
     */
    public Condition in(String column, JSONArray values) {
        this.conditionValue.append(column).append(" IN (");
        for (Object value : values) {
            this.conditionValue.append("'").append(quote(value)).append("',");
        }
        this.conditionValue.deleteCharAt(this.conditionValue.length() - 1).append(")");
        return this;
    }

    /**
     * 排序
     *
     * @param column asc or desc
     */
    public Condition orderBy(String column) {
        this.conditionValue.append(" ORDER BY ").append(column);
        return this;
    }

    public String getValue() {
        return conditionValue.toString();
    }

    public enum QueryType {

        // 等于
        EQUALS("="),
        // 不等于
        NOT_EQUALS("!="),
        // 是null
        IS_NULL("IS NULL"),
        // 不是null
        IS_NOT_NULL("IS NOT NULL"),
        // 大于
        GREATER_THEN(">"),
        // 大于等于
        GREATER_EQUALS_THEN(">="),
        // 小于
        LESS_THEN("<"),
        // 小于等于
        LESS_EQUALS_THEN("<=");

        private final String value;

        QueryType(String value) {
            this.value = value;
        }

        /**
         * 转换字符串为枚举值
         *
         * @param value 字符串值
         * @return QueryType枚举值
         */
        public static QueryType toType(String value) {
            return Stream.of(QueryType.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
        }

        /**
         * 判断字符串值是否是合法QueryType
         *
         * @param value 字符串值
         * @return 是否合法
         */
        public static boolean is(String value) {
            return toType(value) != null;
        }

        /**
         * @return 获取枚举值字符串
         */
        public String getValue() {
            return this.value;
        }
    }

    public enum WhereType {

        // 且
        AND("AND"),
        // 或
        OR("OR");

        private final String value;

        WhereType(String value) {
            this.value = value;
        }

        /**
         * 转换字符串为枚举值
         *
         * @param value 字符串值
         * @return WhereType枚举值
         */
        public static WhereType toType(String value) {
            return Stream.of(WhereType.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
        }

        /**
         * 判断字符串值是否是合法WhereType
         *
         * @param value 字符串值
         * @return 是否合法
         */
        public static boolean is(String value) {
            return toType(value) != null;
        }

        /**
         * @return 获取枚举值字符串
         */
        public String getValue() {
            return this.value;
        }
    }
}
