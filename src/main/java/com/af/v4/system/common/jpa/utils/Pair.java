/*
 * Holds a column name and its ColumnTypeEnum as public mutable fields; the string constructor
 * converts a Hibernate type name, so an unknown name becomes COL_STRING.
 */
package com.af.v4.system.common.jpa.utils;

import com.af.v4.system.common.jpa.enums.ColumnTypeEnum;

import java.io.Serializable;

/**
 * 列名与列类型
 */
public class Pair implements Serializable {

    private static final long serialVersionUID = 1L;

    public String col;
    public ColumnTypeEnum type;

    public Pair(String col, ColumnTypeEnum type) {
        this.col = col;
        this.type = type;
    }

    public Pair(String col, String typeName) {
        this(col, ColumnTypeEnum.toType(typeName));
    }
}
