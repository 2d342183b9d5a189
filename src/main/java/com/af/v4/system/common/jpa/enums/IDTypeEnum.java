/*
 * Lists the key-generation strategies an entity can use, each tied to a strategy name string that
 * toType matches and getValue returns.
 */
package com.af.v4.system.common.jpa.enums;

import java.util.stream.Stream;

/**
 * 实体主键生成策略
 */
public enum IDTypeEnum {
    // uuid
    ID_GUID("guid"),
    // 序列
    ID_SEQ("sequence"),
    // 自增
    ID_AUTO("identity"),
    // 手动赋值
    ID_ASSIGNED("assigned"),
    // 外键（一对一）
    ID_FOREIGNER("foreign");

    private final String value;

    IDTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 转换字符串为枚举值
     */
    public static IDTypeEnum toType(String value) {
        // Unlike ColumnTypeEnum.toType, an unknown or null name yields null here, so callers must
        // check for it.
        return Stream.of(IDTypeEnum.values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
    }

    public String getValue() {
        return this.value;
    }
}
