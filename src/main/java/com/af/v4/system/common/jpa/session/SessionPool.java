/*
 * Builds one Hibernate session factory for each entry in DynamicDataSource's data source map at
 * construction time, loads every .hbm.xml mapping found on the classpath into each factory, and
 * keys the factories by data source name. getSessionFactory and getSession look up the factory for
 * whatever name DynamicDataSource.getDataSource returns at call time, so switching the data source
 * changes which session callers get. The transaction manager bean wraps whichever factory is
 * current when the bean is created.
 */
package com.af.v4.system.common.jpa.session;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.stereotype.Component;

/**
 * 每个数据源一个Hibernate SessionFactory，映射取自类路径上的全部 *.hbm.xml
 */
@Component
public class SessionPool {
    private final Map<String, SessionFactoryImplementor> sessionFactoryMap = new HashMap<>();

    // 注入DynamicDataSource：保证各数据源先于SessionFactory创建
    public SessionPool(DynamicDataSource dynamicDataSource, ResourceLoader resourceLoader) throws IOException {
        // The mappings are resolved once and reused, so every data source gets the same mapping
        // set; the classpath*: prefix collects matches from all jars.
        Resource[] mappings = new PathMatchingResourcePatternResolver(resourceLoader).getResources("classpath*:**/*.hbm.xml");
        for (Map.Entry<String, DynamicDataSource.DataSourceWrapper> entry : DynamicDataSource.getDataSourceMap().entrySet()) {
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(entry.getValue().getDataSource(), resourceLoader);
            // 只执行原生SQL，无需flush；非默认数据源的Session不在事务内，提交前flush会报错
            builder.setProperty(AvailableSettings.FLUSH_MODE, FlushMode.MANUAL.name());
            String dialect = entry.getValue().getConfig().getDialect();
            // A null dialect leaves the property unset, so Hibernate determines the dialect from
            // the connection.
            if (dialect != null) {
                builder.setProperty(AvailableSettings.DIALECT, dialect);
            }
            for (Resource mapping : mappings) {
                builder.addURL(mapping.getURL());
            }
            sessionFactoryMap.put(entry.getKey(), (SessionFactoryImplementor) builder.buildSessionFactory());
        }
    }

    /**
     * 当前数据源的SessionFactory
     */
    public SessionFactoryImplementor getSessionFactory() {
        // A current name with no entry in the map gives null here.
        return sessionFactoryMap.get(DynamicDataSource.getDataSource());
    }

    /**
     * 当前数据源加入当前事务的Session
     */
    public Session getSession() {
        // The returned session is tied to the ongoing Spring-managed context, so repeated calls
        // within one transaction yield the same session.
        return getSessionFactory().getCurrentSession();
    }

    /**
     * 事务管理器：@Transactional 在默认数据源上开启事务
     */
    @Bean
    public HibernateTransactionManager transactionManager() {
        return new HibernateTransactionManager(getSessionFactory());
    }
}
