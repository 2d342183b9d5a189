/*
 * 替身（stub）：代替af表达式语言的 Program。af的表达式引擎在此不可得，
 * 这里把表达式源码交给Spring表达式语言（SpEL）解析。
 */
package com.af.v4.system.common.expression.core;

import org.springframework.expression.spel.standard.SpelExpressionParser;

public class Program {
    private final String source;

    public Program(String source) {
        this.source = source;
    }

    public Delegate parse() {
        return new Delegate(new SpelExpressionParser().parseExpression(source));
    }
}
