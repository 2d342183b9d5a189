/*
 * Runs raw SQL text on the JDBC connection behind the current Hibernate session, after switching
 * to a named data source through DynamicDataSource.withDataSource. Both methods log a label and
 * the statement, then use a plain Statement. queryAll turns each result row into a JSONObject
 * keyed by column label, and exec returns the update count. The SQL string is executed as given,
 * so any substitution must happen before it arrives.
 */
package com.af.v4.system.common.jpa.action;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.session.SessionPool;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 原生SQL执行，数据源名称为空时使用当前数据源
 */
@Component
public class SqlAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);
    private final SessionPool sessionPool;

    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    /**
     * 查询，每行按列标签转为JSONObject
     */
    public JSONArray queryAll(String name, String sql, String dataSourceName) {
        // The session is fetched inside the withDataSource callback so that getSession resolves
        // against the switched data source rather than the caller's.
        return DynamicDataSource.withDataSource(dataSourceName, () -> this.sessionPool.getSession().doReturningWork(connection -> {
            LOGGER.info("{}：{\n{}\n}", name, sql);
            JSONArray result = new JSONArray();
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                ResultSetMetaData metaData = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    // Keys are column labels, so SELECT id AS uid yields the key uid; if two
                    // columns share a label, the later one overwrites the earlier.
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        // SQL NULL is stored as JSONObject.NULL because put with a plain null
                        // would remove the key, dropping that column from the row.
                        row.put(metaData.getColumnLabel(i), value == null ? JSONObject.NULL : value);
                    }
                    result.put(row);
                }
            }
            return result;
        }));
    }

    /**
     * 执行增删改，返回影响行数
     */
    public int exec(String name, String sql, String dataSourceName) {
        return DynamicDataSource.withDataSource(dataSourceName, () -> this.sessionPool.getSession().doReturningWork(connection -> {
            LOGGER.info("{}：{\n{}\n}", name, sql);
            try (Statement statement = connection.createStatement()) {
                return statement.executeUpdate(sql);
            }
        }));
    }
}
