/*
 * Reads every report.xml on the classpath at startup and registers each report element under its
 * alias attribute as a ReportResource holding its path and remaining attributes. getResource looks
 * up an alias and throws a 404 ServiceException when it is absent. A resource reads its file
 * through IOTools each time getSource is called, so the file is not loaded at registration.
 */
package com.af.v4.system.common.resource.mapper;

import cn.hutool.core.io.IoUtil;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.io.IOTools;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * 报表注册表：读取类路径上的 report.xml，别名 -> 报表资源
 */
@Component
public class ReportMapper {
    private final Map<String, ReportResource> resourceMap = new HashMap<>();

    public ReportMapper() throws Exception {
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:report.xml")) {
            try (InputStream stream = resource.getInputStream()) {
                for (Element report : new SAXReader().read(stream).getRootElement().elements("report")) {
                    // All attributes are copied first and then alias and path are removed, so
                    // jsonParams keeps only the extra attributes; for example, alias=a path=/r.xml
                    // title=T leaves {title:T}.
                    JSONObject params = new JSONObject();
                    for (Attribute attribute : report.attributes()) {
                        params.put(attribute.getName(), attribute.getValue());
                    }
                    String alias = (String) params.remove("alias");
                    // A later report with the same alias replaces the earlier one.
                    resourceMap.put(alias, new ReportResource(alias, (String) params.remove("path"), params));
                }
            }
        }
    }

    public ReportResource getResource(String alias) {
        ReportResource resource = resourceMap.get(alias);
        if (resource == null) {
            throw new ServiceException("报表[" + alias + "]不存在", 404);
        }
        return resource;
    }

    public static class ReportResource {
        private final String alias;
        private final String path;
        private final JSONObject jsonParams;

        public ReportResource(String alias, String path, JSONObject jsonParams) {
            this.alias = alias;
            this.path = path;
            this.jsonParams = jsonParams;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }

        /**
         * 报表文件内容
         */
        public String getSource() {
            // The AtomicReference serves as a holder that the lambda can write to; if the file is
            // missing, IOTools throws before any value is set.
            AtomicReference<String> source = new AtomicReference<>();
            // The content is decoded as UTF-8 and read again from the classpath on every call.
            IOTools.getStream(path, stream -> source.set(IoUtil.read(stream, StandardCharsets.UTF_8)));
            return source.get();
        }

        /**
         * 注册项的其它属性
         */
        public JSONObject getJsonParams() {
            return jsonParams;
        }
    }
}
