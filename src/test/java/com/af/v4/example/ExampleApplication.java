/*
 * Starts a Spring Boot application over every bean under com.af.v4. Its startup runner prepares
 * each configured database from a script for that source, then uses EntityService.
 */
package com.af.v4.example;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.jpa.service.EntityService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 示例应用：启动时在每个数据源建表，保存一条带子表的数据，读回并打印
 */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner example(EntityService entityService) {
        return args -> {
            // Scripts are named after the data source, so a source named clickhouse runs
            // schema-clickhouse.sql from the classpath, following configuration order.
            DynamicDataSource.getDataSourceMap().forEach((name, wrapper) ->
                    new ResourceDatabasePopulator(new ClassPathResource("schema-" + name + ".sql")).execute(wrapper.getDataSource()));
            JSONObject row = new JSONObject().put("name", "张三").put("age", 30)
                    .put("children", new JSONArray().put(new JSONObject().put("name", "张小三")));
            // The returned id is kept as an Object and passed on unchanged, whatever type the
            // generator produced; the children are then found through parent_id.
            Object id = entityService.partialSave("t_user", row).get("id");
            System.out.println("t_user: " + entityService.getById("t_user", id));
            System.out.println("t_child: " + entityService.getByCondition("t_child", EntityService.getCondition().eq("parent_id", id)));
        };
    }
}
