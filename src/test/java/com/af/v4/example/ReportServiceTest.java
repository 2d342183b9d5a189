/*
 * Integration tests for ReportService.run on the userReport definition, which yields a JSONObject
 * with users and children arrays, and for rejection of an unknown report name.
 */
package com.af.v4.example;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.report.service.ReportService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ReportServiceTest {
    @Autowired
    ReportService reportService;
    @Autowired
    EntityService entityService;

    @Test
    void runFiltersEachSqlByItsParams() throws Exception {
        String prefix = EntityServiceTest.unique("rp");
        // Creates two users, prefix+a and prefix+b, each with one child named ca or cb.
        for (String suffix : new String[]{"a", "b"}) {
            entityService.partialSave("t_user", new JSONObject().put("name", prefix + suffix)
                    .put("children", new JSONArray().put(new JSONObject().put("name", "c" + suffix))));
        }
        // The expected arrays show users filtered by prefix and children filtered by names:
        // prefix+a with names [prefix+b] gives one user but only the child cb.
        JSONObject one = (JSONObject) reportService.run("userReport",
                new JSONObject().put("prefix", prefix + "a").put("names", new JSONArray().put(prefix + "b")));
        assertEquals(1, one.getJSONArray("users").length());
        // Each user row also carries a fixed title and the application name af-example.
        assertEquals("用户报表", one.getJSONArray("users").getJSONObject(0).getString("title"));
        assertEquals("af-example", one.getJSONArray("users").getJSONObject(0).getString("app"));
        assertEquals("[{\"name\":\"cb\"}]", one.getJSONArray("children").toString());
        // With the bare prefix and both names, both users and both children come back, with the
        // children in the order ca, cb.
        JSONObject both = (JSONObject) reportService.run("userReport",
                new JSONObject().put("prefix", prefix).put("names", new JSONArray().put(prefix + "a").put(prefix + "b")));
        assertEquals(2, both.getJSONArray("users").length());
        assertEquals("[{\"name\":\"ca\"},{\"name\":\"cb\"}]", both.getJSONArray("children").toString());
    }

    @Test
    void runRejectsUnknownReport() {
        assertThrows(ServiceException.class, () -> reportService.run("noSuchReport", new JSONObject()));
    }
}
