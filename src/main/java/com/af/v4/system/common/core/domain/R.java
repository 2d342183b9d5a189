package com.af.v4.system.common.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 服务响应：code、msg、data
 */
public class R<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer code;
    private String msg;
    private T data;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * 整个响应转为JSONObject
     */
    public JSONObject parseResponseJson() {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", JSONObject.wrap(data));
        return json;
    }
}
