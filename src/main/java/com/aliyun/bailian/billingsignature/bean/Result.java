/*
 * Outcome of the synchronous service calls: code 0 means success and carries data, and any other
 * code carries a message with null data. The constructor is private, so instances come only from
 * the two factories.
 */
package com.aliyun.bailian.billingsignature.bean;

/**
 * 同步接口的返回结果
 */
public class Result {
    private final int code;
    private final String message;
    private final String data;

    private Result(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static Result success(String data) {
        return new Result(0, "success", data);
    }

    /**
     * Passing 0 yields a Result whose isSuccess is true but whose data is null.
     */
    public static Result error(int code, String message) {
        return new Result(code, message, null);
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 成功时的数据（签名、Token 等）
     */
    public String getData() {
        return data;
    }
}
