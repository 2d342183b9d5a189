/*
 * Reads the application name from the Spring environment into a JSONObject.
 */
package com.af.v4.system.common.liuli.utils;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 应用信息
 */
@Component
public class ApplicationUtils {
    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * 当前应用的配置值
     */
    public JSONObject getValues() {
        JSONObject values = new JSONObject();
        // When spring.application.name is unset, getProperty gives null and org.json's put then
        // leaves the key out, so the result is empty.
        values.put("applicationName", environment.getProperty("spring.application.name"));
        return values;
    }
}
