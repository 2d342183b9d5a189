/*
 * Maps Hibernate type names onto a fixed set of column kinds by matching each constant's lowercase
 * name string exactly.
 */
package com.af.v4.system.common.jpa.enums;

import java.util.stream.Stream;

/**
 * 列类型，由Hibernate类型名转换
 */
public enum ColumnTypeEnum {
    COL_INTEGER("integer"),
    COL_DOUBLE("double"),
    COL_LONG("long"),
    COL_DECIMAL("big_decimal"),
    COL_STRING("string"),
    COL_BOOLEAN("boolean"),
    COL_DATE("date"),
    COL_TIME("timestamp"),
    COL_CLOB("text");

    private final String value;

    ColumnTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 转换Hibernate类型名为枚举值，未知类型按字符串处理
     */
    public static ColumnTypeEnum toType(String value) {
        // Any unmatched name, including null or a different case such as Integer, falls back to
        // COL_STRING, so this never returns null.
        return Stream.of(ColumnTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(COL_STRING);
    }
}
