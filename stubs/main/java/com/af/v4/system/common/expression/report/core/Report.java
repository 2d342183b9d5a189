/*
 * 替身（stub）：代替af报表引擎的 Report。报表源为JSON：{"sqls": [{"name", "sql", "param"}]}，
 * vars为报表参数，render() 给出每条SQL的名称及其结果行。
 */
package com.af.v4.system.common.expression.report.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Report {
    public final List<Sql> sqls = new ArrayList<>();
    public final JSONObject vars;

    public Report(String source, JSONObject params) {
        this.vars = params;
        JSONArray array = new JSONObject(source).getJSONArray("sqls");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            sqls.add(new Sql(item.getString("name"), item.getString("sql"), item.getString("param")));
        }
    }

    public JSONObject render() {
        JSONObject result = new JSONObject();
        for (Sql sql : sqls) {
            result.put(sql.name, vars.get(sql.name));
        }
        return result;
    }
}
