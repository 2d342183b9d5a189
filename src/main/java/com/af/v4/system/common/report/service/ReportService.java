/*
 * Loads a report resource by name, adds environment values, resource parameters and plugins to the
 * caller's params, then builds a Report, runs its SQL steps in order and renders it. run feeds
 * runExpression, and each SQL result is stored in the report variables so that later steps and the
 * final render can read it.
 */
package com.af.v4.system.common.report.service;

import com.af.v4.system.common.expression.core.Delegate;
import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.expression.report.core.Report;
import com.af.v4.system.common.expression.report.core.Sql;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.mapper.PluginMapper;
import com.af.v4.system.common.resource.mapper.ReportMapper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class ReportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

    // 工具
    private final ApplicationUtils applicationUtils;

    // 持久层
    private final ReportMapper reportMapper;
    private final SqlService sqlService;

    // 依赖注入
    public ReportService(ApplicationUtils applicationUtils, ReportMapper reportMapper, SqlService sqlService){
        this.applicationUtils = applicationUtils;
        this.reportMapper = reportMapper;
        this.sqlService = sqlService;
    }

    public Object run(String reportName, JSONObject params){
        ReportMapper.ReportResource resource = reportMapper.getResource(reportName);
        String name = resource.getAlias();
        String path = resource.getPath();
        LOGGER.info("执行Report[{}]，path：{}", name, path);

        String source = resource.getSource();
        // The caller's params object is changed in place, and the ENV and RESOURCE keys replace
        // any values already stored under those names.
        params.put("ENV", applicationUtils.getValues());
        params.put("RESOURCE", resource.getJsonParams());

        // 注入插件
        PluginMapper.getPluginMap().forEach(params::put);

        // 解析表达式
        Report report = new Report(source, params);
        return runExpression(report);
    }

    public Object runExpression(Report report){
        // Steps run in list order because each parameter expression can read the variables stored
        // by earlier steps.
        for (Sql item : report.sqls) {
            // 解析参数
            Program proc = new Program(item.param);
            Delegate delegate = proc.parse();

            // 执行参数表达式
            JSONObject json = (JSONObject) delegate.invoke(report.vars);
            Object ret = sqlService.query(item.sql, json);
            report.vars.put(item.name, ret);
        }
        // Rendering happens only after every query has run and stored its result.
        return report.render();
    }
}
