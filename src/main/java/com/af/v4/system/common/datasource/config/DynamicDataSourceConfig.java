/*
 * Binds the properties under the db prefix into a list of per-source settings and a list of module
 * names, as a Spring component. The source list starts empty rather than null, so code that
 * iterates it sees no sources when none are configured. subClass has no default and stays null
 * when it is unset.
 */
package com.af.v4.system.common.datasource.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 多数据源配置，第一个数据源为默认数据源
 */
@Component
@ConfigurationProperties(prefix = "db")
public class DynamicDataSourceConfig {
    /**
     * 数据源列表
     */
    private List<AfDataSourceConfig> dataSourceList = new ArrayList<>();
    /**
     * 含有subclass.xml的模块名
     */
    private List<String> subClass;

    public List<AfDataSourceConfig> getDataSourceList() {
        return dataSourceList;
    }

    public void setDataSourceList(List<AfDataSourceConfig> dataSourceList) {
        this.dataSourceList = dataSourceList;
    }

    public List<String> getSubClass() {
        return subClass;
    }

    public void setSubClass(List<String> subClass) {
        this.subClass = subClass;
    }
}
