/*
 * Immutable code and message passed to the callbacks' fail methods. The network handlers use -1
 * for local errors and the HTTP status for non-2xx replies.
 */
package com.aliyun.bailian.billingsignature.bean;

/**
 * 回调接口的错误信息
 */
public class ResultError {
    private final int code;
    private final String message;

    public ResultError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
