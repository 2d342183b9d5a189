/*
 * Integration tests that run EntityService against the configured databases in a started Spring
 * Boot application. Rows are written with partialSave or saveByKey and read back with getById,
 * getByCondition or the find methods. Most tests keep what they save, so names are made unique and
 * counts are compared with a starting value. The ClickHouse cases switch the thread's data source
 * with DynamicDataSource.withDataSource.
 */
package com.af.v4.example;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.utils.Condition;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class EntityServiceTest {
    @Autowired
    EntityService entityService;

    /**
     * Appends the first 8 characters of a random UUID, for example "u" followed by 8 hex digits,
     * so names from repeated runs do not match rows left by earlier ones.
     */
    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Inserts a t_user row with only a name and an age, and returns the id that partialSave
     * reports.
     */
    String saveUser(String name, int age) throws Exception {
        return entityService.partialSave("t_user", new JSONObject().put("name", name).put("age", age)).getString("id");
    }

    @Test
    void startLoadsMetadataOfEveryDataSourceAndMarksSubclass() {
        // Each expected value checks a different mapping feature: the version column, an inverse
        // relation, a sequence, and identity and foreign id generation.
        assertEquals("version", EntityService.getMetaMapItemByKey("t_user").get("verName"));
        assertEquals(Map.of("category", "t_category"), EntityService.getMetaMapItemByKey("t_child").get("inverses"));
        assertEquals("t_child_seq", EntityService.getMetaMapItemByKey("t_child").get("sequence"));
        assertEquals("identity", EntityService.getMetaMapItemByKey("t_category").get("idGenerator"));
        assertEquals("foreign", EntityService.getMetaMapItemByKey("t_profile").get("idGenerator"));
        // t_vip lifts to t_user and is listed among t_user's subclasses, which the subclass save
        // test relies on.
        assertEquals("t_user", EntityService.getEntityLiftValueByKey("t_vip"));
        assertTrue(((Map<?, ?>) EntityService.getMetaMapItemByKey("t_user").get("subclasses")).containsKey("t_vip"));
        // t_event is read while clickhouse is current, so the metadata lookup follows the thread's
        // data source.
        assertEquals("assigned", DynamicDataSource.withDataSource("clickhouse",
                () -> EntityService.getMetaMapItemByKey("t_event").get("idGenerator")));
    }

    @Test
    void partialSaveInsertsChildrenOneToOneAndManyToOneReference() throws Exception {
        // The category is saved first so that the child below can reference its generated id.
        String categoryId = entityService.partialSave("t_category", new JSONObject().put("name", "书")).getString("id");
        String name = unique("u");
        JSONObject child = new JSONObject().put("name", name).put("category", new JSONObject().put("id", categoryId));
        JSONObject profile = new JSONObject().put("note", "O'备注");
        String id = entityService.partialSave("t_user", new JSONObject().put("name", name)
                .put("children", new JSONArray().put(child)).put("profile", profile)).getString("id");
        assertEquals(32, id.length());
        // The profile JSONObject passed in receives the user's id, which matches the foreign id
        // generator asserted for t_profile. A new versioned row starts at version 1.
        assertEquals(id, profile.getString("id"));
        assertEquals(1, entityService.getById("t_user", id).getInt("version"));
        assertEquals("O'备注", entityService.getById("t_profile", id).getString("note"));
        // Children link back through the parent_id column; the category is compared as text
        // because the stored id may come back as a number.
        JSONArray children = entityService.getByCondition("t_child", EntityService.getCondition().eq("parent_id", id));
        assertEquals(1, children.length());
        assertEquals(categoryId, children.getJSONObject(0).get("category").toString());
        // 子类(t_vip)的关联外键不取无关父实体的id
        String otherId = entityService.partialSave("t_category", new JSONObject().put("name", "笔")
                .put("children", new JSONArray().put(new JSONObject().put("name", name + "c")))).getString("id");
        JSONObject byCategory = entityService.getByCondition("t_child", EntityService.getCondition().eq("name", name + "c")).getJSONObject(0);
        // The child saved under a category gets that category's id as its reference.
        assertEquals(otherId, byCategory.get("category").toString());
        assertTrue(byCategory.isNull("vip_id"));
    }

    @Test
    void getByIdReadsAllOrChosenColumnsAndRejectsUnknownEntity() throws Exception {
        String id = saveUser(unique("g"), 41);
        assertEquals(41, entityService.getById("t_user", id).getInt("age"));
        // The overload that takes a column list returns only those columns.
        assertEquals(Set.of("name"), entityService.getById("name", "t_user", id).keySet());
        // An unknown id gives null rather than an exception, while an unknown entity name throws
        // ServiceException with code 400; the id may also be passed as a number.
        assertNull(entityService.getById("t_user", "missing"));
        ServiceException e = assertThrows(ServiceException.class, () -> entityService.getById("t_nothing", 1));
        assertEquals(400, e.getCode());
    }

    @Test
    void getByConditionFiltersAndOrders() throws Exception {
        String prefix = unique("q");
        saveUser(prefix + "a", 10);
        saveUser(prefix + "b", 20);
        saveUser(prefix + "c", 30);
        // With prefix+a, b and c aged 10, 20 and 30: rightLike gives name LIKE 'prefix%', gt drops
        // the age-10 row, eq with null adds kind IS NULL, and age DESC puts c before b; only the
        // name column comes back.
        Condition condition = EntityService.getCondition().rightLike("name", prefix).and().gt("age", 10).and().eq("kind", null);
        JSONArray rows = entityService.getByCondition("name", "t_user", condition, "age DESC");
        assertEquals("[{\"name\":\"" + prefix + "c\"},{\"name\":\"" + prefix + "b\"}]", rows.toString());
    }

    @Test
    void findAllFindAllByIdsAndGetCount() throws Exception {
        // Counts are compared with a starting value because the table already holds rows; a
        // concurrent writer would break these equalities.
        long before = entityService.getCount("t_user");
        String a = saveUser(unique("f"), 1);
        String b = saveUser(unique("f"), 2);
        assertEquals(before + 2, entityService.getCount("t_user"));
        assertEquals(2, entityService.findAllByIds("t_user", new JSONArray().put(a).put(b)).length());
        assertEquals(before + 2, entityService.findAll("id", "t_user").length());
    }

    @Test
    void deleteAndDeleteAllByIds() throws Exception {
        String a = saveUser(unique("d"), 1);
        String b = saveUser(unique("d"), 2);
        String c = saveUser(unique("d"), 3);
        // delete and deleteAllByIds return how many rows they removed, and a removed row reads
        // back as null.
        assertEquals(1, entityService.delete("t_user", a));
        assertNull(entityService.getById("t_user", a));
        assertEquals(2, entityService.deleteAllByIds("t_user", new JSONArray().put(b).put(c)));
        assertNull(entityService.getById("t_user", c));
    }

    @Test
    void partialSaveUpdateBumpsVersionAndRejectsStaleVersion() throws Exception {
        String id = saveUser(unique("v"), 1);
        // Optimistic locking: the update carrying version 1 succeeds and raises it to 2; repeating
        // it with the now stale version 1 throws and leaves age at 2.
        entityService.partialSave("t_user", new JSONObject().put("id", id).put("age", 2).put("version", 1));
        JSONObject row = entityService.getById("t_user", id);
        assertEquals(2, row.getInt("age"));
        assertEquals(2, row.getInt("version"));
        assertThrows(ServiceException.class, () ->
                entityService.partialSave("t_user", new JSONObject().put("id", id).put("age", 3).put("version", 1)));
        assertEquals(2, entityService.getById("t_user", id).getInt("age"));
    }

    @Test
    void partialSaveOfSubclassWritesParentAndSubclassRows() throws Exception {
        // A t_vip save splits fields by table: kind goes to the parent t_user row and level to the
        // t_vip row, both under one id.
        String id = entityService.partialSave("t_vip",
                new JSONObject().put("name", unique("vip")).put("kind", "vip").put("level", 3)).getString("id");
        assertEquals("vip", entityService.getById("t_user", id).getString("kind"));
        assertEquals(3, entityService.getById("t_vip", id).getInt("level"));
        // Each save bumps the shared version, so the next update must pass 2; an update that
        // touches only parent fields still changes t_user.
        entityService.partialSave("t_vip", new JSONObject().put("id", id).put("version", 1).put("kind", "vip").put("level", 4));
        assertEquals(4, entityService.getById("t_vip", id).getInt("level"));
        entityService.partialSave("t_vip", new JSONObject().put("id", id).put("version", 2).put("kind", "vip").put("name", "只改父表"));
        assertEquals("只改父表", entityService.getById("t_user", id).getString("name"));
    }

    @Test
    void partialSaveArrayGivesEachSequenceIdAndAssignedIdInsertsThenUpdates() throws Exception {
        JSONArray ids = entityService.partialSave("t_child",
                new JSONArray().put(new JSONObject().put("name", "s1")).put(new JSONObject().put("name", "s2")));
        // Saving a JSONArray returns one result per element, in order; consecutive ids from
        // t_child_seq assume that nothing else draws from the sequence in between.
        assertEquals(ids.getJSONObject(0).getLong("id") + 1, ids.getJSONObject(1).getLong("id"));
        String eventId = unique("e");
        // t_event takes its id from the caller: the first save with a new id inserts, and the
        // second with the same id updates the name to b.
        entityService.partialSave("t_event", new JSONObject().put("id", eventId).put("name", "a").put("amount", 1));
        entityService.partialSave("t_event", new JSONObject().put("id", eventId).put("name", "b").put("amount", 2));
        assertEquals("b", entityService.getById("t_event", eventId).getString("name"));
    }

    @Test
    void partialSaveLeavesNothingBehindWhenAChildFails() {
        String name = unique("r");
        // The child points at category -1; the test expects the nested save to throw and then
        // finds no t_user with the unique name, so the parent insert must not survive.
        JSONObject child = new JSONObject().put("name", "x").put("category", new JSONObject().put("id", -1));
        assertThrows(Exception.class, () ->
                entityService.partialSave("t_user", new JSONObject().put("name", name).put("children", new JSONArray().put(child))));
        assertTrue(entityService.getByCondition("t_user", EntityService.getCondition().eq("name", name)).isEmpty());
    }

    @Test
    void saveByKeyInsertsUpdatesOrRejects() throws Exception {
        String name = unique("k");
        // Rows are matched on name: insert; update with isCover true and version 1; rejection when
        // isCover is false and a match exists; rejection once a second user shares the name.
        JSONArray keys = new JSONArray().put("name");
        String id = entityService.saveByKey("t_user", new JSONObject().put("name", name).put("age", 1), keys).getString("id");
        entityService.saveByKey("t_user", new JSONObject().put("name", name).put("age", 2).put("version", 1), keys, true);
        assertEquals(2, entityService.getById("t_user", id).getInt("age"));
        assertThrows(ServiceException.class, () ->
                entityService.saveByKey("t_user", new JSONObject().put("name", name).put("age", 3), keys, false));
        saveUser(name, 4);
        assertThrows(ServiceException.class, () ->
                entityService.saveByKey("t_user", new JSONObject().put("name", name).put("age", 5), keys, true));
    }

    @Test
    void clickhouseAsCurrentOrNamedDataSource() {
        String id = unique("ch");
        String name = unique("n");
        String userId = DynamicDataSource.withDataSource("clickhouse", () -> {
            // The Supplier cannot throw checked exceptions, so they are rethrown wrapped in
            // IllegalStateException.
            try {
                // With clickhouse current, partialSave of t_event returns null, and the trailing
                // "postgres" argument sends the t_user save to that named source instead of the
                // current one.
                assertNull(entityService.partialSave("t_event", new JSONObject().put("id", id).put("name", "点击").put("amount", 7)));
                return entityService.saveByKey("t_user", new JSONObject().put("name", name), new JSONArray().put("name"), true, "postgres").getString("id");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Outside the block the default source has no such event; getById with "clickhouse" as its
        // last argument reads it there, and the user is found on the default source.
        assertNull(entityService.getById("t_event", id));
        assertEquals(7, entityService.getById("*", "t_event", id, "clickhouse").getInt("amount"));
        assertEquals(name, entityService.getById("t_user", userId).getString("name"));
    }
}
