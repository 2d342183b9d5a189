/*
 * 替身（stub）：代替af表达式语言的 Delegate。用SpEL求值，参数的每个键以 #键名 读取，
 * Map结果转为JSONObject。
 */
package com.af.v4.system.common.expression.core;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class Delegate {
    private final Expression expression;

    public Delegate(Expression expression) {
        this.expression = expression;
    }

    public Object invoke(JSONObject vars) {
        StandardEvaluationContext context = new StandardEvaluationContext();
        vars.keySet().forEach(key -> context.setVariable(key, vars.get(key)));
        Object result = expression.getValue(context);
        return result instanceof Map<?, ?> map ? new JSONObject(map) : result;
    }
}
