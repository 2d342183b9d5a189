/*
 * Routes each connection request to one of several Hikari pools built from configuration, choosing
 * the pool by a name kept per thread. The constructor fills a static name-to-wrapper map and
 * Spring's routing targets with the same pools. Callers switch the thread's name with use and put
 * it back with restore, or let withDataSource pair the two. getDataSource, getWrapper and
 * getDbType then resolve against whichever name is current.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.datasource.config.AfDataSourceConfig;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;
import com.af.v4.system.common.datasource.enums.DbType;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 动态数据源：按当前线程上的数据源名称路由，未指定时使用默认（第一个）数据源
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {
    /**
     * Holds the data source name for each thread; null means the default applies.
     */
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    /**
     * The map is static and keeps insertion order, so every static accessor shares it and it lists
     * pools in configuration order.
     */
    private static final Map<String, DataSourceWrapper> DATA_SOURCE_MAP = new LinkedHashMap<>();
    private static String defaultName;

    public DynamicDataSource(DynamicDataSourceConfig dynamicDataSourceConfig) {
        Map<Object, Object> targets = new HashMap<>();
        // The map is static, so it is emptied first to keep only the pools of the configuration
        // now being built.
        DATA_SOURCE_MAP.clear();
        for (AfDataSourceConfig config : dynamicDataSourceConfig.getDataSourceList()) {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setPoolName(config.getName());
            dataSource.setJdbcUrl(config.getUrl());
            dataSource.setUsername(config.getUsername());
            dataSource.setPassword(config.getPassword());
            DATA_SOURCE_MAP.put(config.getName(), new DataSourceWrapper(config, dataSource));
            targets.put(config.getName(), dataSource);
        }
        defaultName = dynamicDataSourceConfig.getDataSourceList().get(0).getName();
        // The keys here are the same names that getDataSource returns and that
        // determineCurrentLookupKey hands to the routing lookup.
        setTargetDataSources(targets);
    }

    /**
     * 当前数据源名称
     */
    public static String getDataSource() {
        String name = CURRENT.get();
        return name == null ? defaultName : name;
    }

    public static DbType getDbType() {
        return getWrapper().getConfig().getDbType();
    }

    public static Map<String, DataSourceWrapper> getDataSourceMap() {
        return DATA_SOURCE_MAP;
    }

    public static DataSourceWrapper getWrapper() {
        // Gives null when the current name was never configured.
        return DATA_SOURCE_MAP.get(getDataSource());
    }

    /**
     * 在指定数据源上执行，名称为空时保持当前数据源，结束后（含异常）恢复原数据源
     */
    public static void withDataSource(String name, Runnable action) {
        withDataSource(name, () -> {
            action.run();
            return null;
        });
    }

    public static <T> T withDataSource(String name, Supplier<T> action) {
        // Example: with nothing set, use("clickhouse") returns null, and restore(null) in the
        // finally block removes the entry, so the default applies again even if the action throws.
        String previous = use(name);
        try {
            return action.get();
        } finally {
            restore(previous);
        }
    }

    /**
     * 切换当前数据源，名称为空时保持当前数据源，返回原设置供restore恢复
     */
    public static String use(String name) {
        String previous = CURRENT.get();
        if (name != null) {
            CURRENT.set(name);
        }
        // The old value is returned even when nothing changed, so restoring it puts the thread
        // back as it was either way.
        return previous;
    }

    public static void restore(String previous) {
        // remove, rather than set(null), drops the thread's entry entirely, which matters on
        // pooled threads that outlive the call.
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Spring calls this when a connection is requested, so a switch affects the next
        // connection obtained, not one already open.
        return getDataSource();
    }

    /**
     * 数据源及其配置
     */
    public static class DataSourceWrapper {
        private final AfDataSourceConfig config;
        private final DataSource dataSource;

        public DataSourceWrapper(AfDataSourceConfig config, DataSource dataSource) {
            this.config = config;
            this.dataSource = dataSource;
        }

        public AfDataSourceConfig getConfig() {
            return config;
        }

        public DataSource getDataSource() {
            return dataSource;
        }
    }
}
