/*
 * Holds the settings of one data source as a plain mutable bean: a name, a DbType, a connection
 * URL, credentials and an optional Hibernate dialect. Instances are filled through the setters and
 * read back through the getters, with no validation in between.
 */
package com.af.v4.system.common.datasource.config;

import com.af.v4.system.common.datasource.enums.DbType;

/**
 * 单个数据源配置
 */
public class AfDataSourceConfig {
    /**
     * 数据源名称
     */
    private String name;
    /**
     * 数据库类型
     */
    private DbType dbType;
    /**
     * The URL and credentials are stored and returned exactly as set; no getter or setter here
     * checks or transforms them.
     */
    private String url;
    private String username;
    private String password;
    /**
     * Hibernate方言，无法自动识别时（如ClickHouse）指定
     */
    private String dialect;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DbType getDbType() {
        return dbType;
    }

    public void setDbType(DbType dbType) {
        this.dbType = dbType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }
}
