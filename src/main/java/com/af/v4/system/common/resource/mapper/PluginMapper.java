/*
 * At startup, reads every plugins.xml on the classpath and, for each plugin element, creates an
 * instance of the named class through its public no-argument constructor, storing it under the
 * element's name attribute. The map is static, so getPluginMap exposes it to code without the
 * bean, but it is filled only after this component has been constructed.
 */
package com.af.v4.system.common.resource.mapper;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * 插件注册表：启动时读取类路径上的 plugins.xml，插件名 -> 插件实例
 */
@Component
public class PluginMapper {
    private static final Map<String, Object> PLUGIN_MAP = new LinkedHashMap<>();

    public PluginMapper() throws Exception {
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:plugins.xml")) {
            try (InputStream stream = resource.getInputStream()) {
                // Files and elements are read in classpath order; a repeated name keeps the later
                // instance in the earlier position. A missing class or constructor throws, which
                // fails creation of this component.
                for (Element plugin : new SAXReader().read(stream).getRootElement().elements("plugin")) {
                    PLUGIN_MAP.put(plugin.attributeValue("name"),
                            Class.forName(plugin.attributeValue("class")).getConstructor().newInstance());
                }
            }
        }
    }

    public static Map<String, Object> getPluginMap() {
        return PLUGIN_MAP;
    }
}
