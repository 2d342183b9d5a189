/*
 * Inserts a JSON array of rows into a named entity's table, one INSERT per row, using the table
 * and column names from EntityService's metadata map. The id column comes first and the mapped
 * columns follow in the metadata's order. Each row writes only the attributes it actually
 * contains. Statements run on the current session's connection inside the class-level transaction,
 * so an exception on any row propagates out of doWork.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.jpa.session.SessionPool;
import com.af.v4.system.common.jpa.utils.Pair;

import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * ClickHouse数据保存：按实体元数据写入当前（ClickHouse）数据源
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class ClickhouseService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClickhouseService.class);
    private final SessionPool sessionPool;

    public ClickhouseService(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    @SuppressWarnings("unchecked")
    public void save(String entityName, JSONArray rowArray) {
        Map<String, Object> md = EntityService.getMetaMapItemByKey(entityName);
        Map<String, String> colNames = new LinkedHashMap<>();
        // The id goes in first and the LinkedHashMap keeps insertion order, so a generated column
        // list starts with the id column whenever the row contains it.
        colNames.put((String) md.get("idName"), (String) md.get("idColName"));
        ((Map<String, Pair>) md.get("columns")).forEach((attr, pair) -> colNames.put(attr, pair.col));
        this.sessionPool.getSession().doWork(connection -> {
            for (Object item : rowArray) {
                JSONObject row = (JSONObject) item;
                // Attributes are chosen per row, so rows with different keys produce different
                // column lists; for example, a row {id:1,name:null} against columns name and age
                // yields INSERT INTO t (id_col, name_col) VALUES (?, ?).
                List<String> attrs = colNames.keySet().stream().filter(row::has).toList();
                String sql = "INSERT INTO " + md.get("tableName") + " ("
                        + String.join(", ", attrs.stream().map(colNames::get).toList()) + ") VALUES ("
                        + String.join(", ", attrs.stream().map(attr -> "?").toList()) + ")";
                LOGGER.info("ClickhouseService@save：{\n{}\n}", sql);
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    for (int i = 0; i < attrs.size(); i++) {
                        // A JSON null is bound as SQL null rather than passing the JSONObject.NULL
                        // sentinel to the driver.
                        statement.setObject(i + 1, row.isNull(attrs.get(i)) ? null : row.get(attrs.get(i)));
                    }
                    statement.executeUpdate();
                }
            }
        });
    }
}
