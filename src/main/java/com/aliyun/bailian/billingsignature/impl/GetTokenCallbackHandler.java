/*
 * OkHttp callback for the token call. A 2xx reply body is parsed as JSON and combined with the
 * nonce of the GenGetTokenParams that made the request into an AnalyzeTokenSignRsp. That object
 * goes to the service's synchronous getToken, and the data of a successful Result is the token
 * given to the host's success. Transport errors, non-2xx statuses, missing keys and a failed
 * Result all end in fail, which logs and forwards a ResultError.
 */
package com.aliyun.bailian.billingsignature.impl;

import android.util.Log;

import com.aliyun.bailian.billingsignature.bean.AnalyzeTokenSignRsp;
import com.aliyun.bailian.billingsignature.bean.GenGetTokenParams;
import com.aliyun.bailian.billingsignature.bean.Result;
import com.aliyun.bailian.billingsignature.bean.ResultError;
import com.aliyun.bailian.billingsignature.interfaces.BailianBillingSignatureService;
import com.aliyun.bailian.billingsignature.interfaces.GetTokenCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 获取 Token 请求的网络回调：解密 Token 响应，再回调宿主。
 */
public final class GetTokenCallbackHandler implements Callback {
    private final BailianBillingSignatureService service;
    private final GetTokenCallBack callBack;
    private final GenGetTokenParams tokenParams;

    public GetTokenCallbackHandler(BailianBillingSignatureService service, GetTokenCallBack callBack,
                                   GenGetTokenParams tokenParams) {
        this.service = service;
        this.callBack = callBack;
        this.tokenParams = tokenParams;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fail(new ResultError(-1, "getToken request failed: " + e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response rsp = response) {
            // A null body becomes an empty string. The error message can then include the body,
            // but new JSONObject throws on it for a 2xx reply.
            String body = rsp.body() == null ? "" : rsp.body().string();
            if (!rsp.isSuccessful()) {
                fail(new ResultError(rsp.code(), "getToken http " + rsp.code() + ": " + body));
                return;
            }
            JSONObject json = new JSONObject(body);
            // Reuses the same synchronous path that hosts call directly. Extraction errors come
            // back as a Result instead of an exception. Exceptions other than IOException and
            // JSONException are not caught in this method.
            Result result = service.getToken(new AnalyzeTokenSignRsp(json.getString("appId"),
                    json.getString("deviceName"), tokenParams.getNonce(), json.getString("rspNonce"),
                    json.getString("signature")));
            if (!result.isSuccess()) {
                // The Result's code and message pass through unchanged as the ResultError.
                fail(new ResultError(result.getCode(), result.getMessage()));
                return;
            }
            // A null callBack is allowed; the token is then extracted but not delivered.
            if (callBack != null) {
                callBack.success(result.getData());
            }
        } catch (IOException | JSONException e) {
            fail(new ResultError(-1, "getToken response error: " + e.getMessage()));
        }
    }

    private void fail(ResultError error) {
        Log.e("c", error.getMessage());
        if (callBack != null) {
            callBack.fail(error);
        }
    }
}
