/*
 * Fills {name} placeholders in a SQL template from a JSON object's values and runs the result as a
 * query, returning the rows as a JSONArray.
 */
package com.af.v4.system.common.jpa.service;

import cn.hutool.core.util.StrUtil;

import com.af.v4.system.common.jpa.action.SqlAction;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * SQL查询：{参数名} 替换为参数值后在当前数据源执行
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {
    private final SqlAction sqlAction;

    public SqlService(SqlAction sqlAction) {
        this.sqlAction = sqlAction;
    }

    public Object query(String sql, JSONObject params) {
        // StrUtil.format splices values in as plain text, so select * from t where id={id} with
        // {id:5} becomes ...id=5; the null data source name keeps the current source.
        return this.sqlAction.queryAll("SqlService@query", StrUtil.format(sql, params.toMap()), null);
    }
}
