/*
 * Holds a column name paired with a type string as a serializable value whose toString renders
 * them as (col:type).
 */
package com.af.v4.system.common.jpa.types;

import java.io.Serializable;

public class SubClasses implements Serializable {

    private static final long serialVersionUID = 1L;

    public String col;
    public String type;

    public SubClasses(String col, String type) {
        this.col = col;
        this.type = type;
    }

    @Override
    public String toString() {
        return "(" + col + ":" + type + ")";
    }
}
