/*
 * Receives initialize's outcome: success without data, or fail with a ResultError.
 */
package com.aliyun.bailian.billingsignature.interfaces;

import com.aliyun.bailian.billingsignature.bean.ResultError;

/**
 * 初始化回调
 */
public interface InitCallBack {
    void success();

    void fail(ResultError error);
}
