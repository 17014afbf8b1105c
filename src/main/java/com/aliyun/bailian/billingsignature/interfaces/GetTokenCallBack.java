/*
 * success receives the data of a successful getToken(AnalyzeTokenSignRsp) Result.
 */
package com.aliyun.bailian.billingsignature.interfaces;

import com.aliyun.bailian.billingsignature.bean.ResultError;

/**
 * 获取 Token 回调（在网络线程回调）
 */
public interface GetTokenCallBack {
    void success(String token);

    void fail(ResultError error);
}
