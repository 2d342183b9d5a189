/*
 * Builds the inner value list of a SQL IN clause from a JSON array by quoting every element.
 */
package com.af.v4.system.common.plugins.core;

import java.util.StringJoiner;

import org.json.JSONArray;

/**
 * 通用工具插件
 */
public class CommonTools {

    /**
     * 拼接为 IN (...) 的值列表：'a','b'，单引号转义
     */
    public static String union(JSONArray array) {
        StringJoiner joiner = new StringJoiner(",");
        for (Object item : array) {
            // Each value is turned into a string and its quotes are doubled, so [1, "O'Neil"]
            // becomes '1','O''Neil'; an empty array yields an empty string.
            joiner.add("'" + String.valueOf(item).replace("'", "''") + "'");
        }
        return joiner.toString();
    }
}
