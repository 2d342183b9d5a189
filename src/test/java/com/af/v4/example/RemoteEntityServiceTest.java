/*
 * Integration tests for EntityService's remote methods, which send each call to the named service
 * and return the raw response JSON with code, msg and data. The effects are then checked through
 * local EntityService calls, so both paths must reach the same database.
 */
package com.af.v4.example;

import com.af.v4.system.common.jpa.service.EntityService;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 远程调用经HTTP到示例自身提供的实体接口（stubs/test 中的替身）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class RemoteEntityServiceTest {
    /**
     * The service name given to every remote call; it must resolve to a server using this database
     * for the local reads below to see remote writes.
     */
    static final String SERVICE = "af-example";
    @Autowired
    EntityService entityService;

    String remoteSave(String name) {
        // The saved row, with its generated id, sits under data in the response.
        return entityService.remotePartialSave(SERVICE, "t_user", new JSONObject().put("name", name).put("age", 5))
                .getJSONObject("data").getString("id");
    }

    @Test
    void remoteSaveAndGetById() {
        String name = EntityServiceTest.unique("rs");
        String id = remoteSave(name);
        assertEquals(name, entityService.getById("t_user", id).getString("name"));
        JSONObject result = entityService.remoteGetById(SERVICE, "t_user", id);
        assertEquals(200, result.getInt("code"));
        assertEquals(name, result.getJSONObject("data").getString("name"));
        // Passing a column list returns only those columns, so data holds just one key.
        assertEquals(1, entityService.remoteGetById(SERVICE, "name", "t_user", id).getJSONObject("data").length());
    }

    @Test
    void remoteSaveRowsFindAllByIdsFindAllAndCount() {
        JSONArray saved = entityService.remotePartialSave(SERVICE, "t_user", new JSONArray()
                .put(new JSONObject().put("name", "rb1")).put(new JSONObject().put("name", "rb2"))).getJSONArray("data");
        // The ids are read as Object, so they are sent back in whatever type the save returned.
        JSONArray ids = new JSONArray().put(saved.getJSONObject(0).get("id")).put(saved.getJSONObject(1).get("id"));
        assertEquals(2, entityService.remoteFindAllByIds(SERVICE, "t_user", ids).getJSONArray("data").length());
        assertEquals(Set.of("name"), entityService.remoteFindAllByIds(SERVICE, "name", "t_user", ids)
                .getJSONArray("data").getJSONObject(1).keySet());
        // The count, findAll with all columns and findAll with only id must agree, which holds
        // only if nothing else writes t_user between these calls.
        long count = entityService.getCount("t_user");
        assertEquals(count, entityService.remoteGetCount(SERVICE, "t_user").getJSONObject("data").getLong("count"));
        assertEquals(count, entityService.remoteFindAll(SERVICE, "t_user").getJSONArray("data").length());
        assertEquals(count, entityService.remoteFindAll(SERVICE, "id", "t_user").getJSONArray("data").length());
    }

    @Test
    void remoteSaveByKey() {
        String name = EntityServiceTest.unique("rk");
        JSONArray keys = new JSONArray().put("name");
        String id = entityService.remoteSaveByKey(SERVICE, "t_user", new JSONObject().put("name", name).put("age", 1), keys)
                .getJSONObject("data").getString("id");
        // The second call matches on name and carries version 1 with cover true, so it updates the
        // row saved by the first.
        entityService.remoteSaveByKey(SERVICE, "t_user", new JSONObject().put("name", name).put("age", 2).put("version", 1), keys, true);
        assertEquals(2, entityService.getById("t_user", id).getInt("age"));
    }

    @Test
    void remoteDeleteAndDeleteAllByIds() {
        // The three rows share the name rd, which is harmless because they are deleted by id.
        String a = remoteSave("rd"), b = remoteSave("rd"), c = remoteSave("rd");
        // affectedRows is 1 for a single delete and 2 for the batch; looking up all three ids
        // locally then finds none.
        assertEquals(1, entityService.remoteDelete(SERVICE, "t_user", a).getJSONObject("data").getInt("affectedRows"));
        assertEquals(2, entityService.remoteDeleteAllByIds(SERVICE, "t_user", new JSONArray().put(b).put(c))
                .getJSONObject("data").getInt("affectedRows"));
        assertTrue(entityService.findAllByIds("t_user", new JSONArray().put(a).put(b).put(c)).isEmpty());
    }
}
