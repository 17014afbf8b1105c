/*
 * OkHttp callback for the registration call. On a 2xx reply it parses the JSON body and pairs it
 * with the nonce of the original DeviceRegisterParams into a DeviceRegisterRsp. It writes that
 * record to the shared device file and only then reports success. Every other path goes through
 * fail, which logs and calls the host's fail: transport failure, non-2xx status, bad or incomplete
 * JSON, or a failed write.
 */
package com.aliyun.bailian.billingsignature.impl;

import android.util.Log;

import com.aliyun.bailian.billingsignature.bean.DeviceRegisterParams;
import com.aliyun.bailian.billingsignature.bean.DeviceRegisterRsp;
import com.aliyun.bailian.billingsignature.bean.ResultError;
import com.aliyun.bailian.billingsignature.interfaces.DeviceRegisterCallBack;
import com.aliyun.bailian.billingsignature.utils.DeviceFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 设备注册请求的网络回调：解析注册响应并落盘，再回调宿主。
 */
public final class DeviceRegisterCallbackHandler implements Callback {
    private final DeviceRegisterParams params;
    private final DeviceRegisterCallBack callBack;

    public DeviceRegisterCallbackHandler(DeviceRegisterParams params, DeviceRegisterCallBack callBack) {
        this.params = params;
        this.callBack = callBack;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fail(new ResultError(-1, "deviceRegister request failed: " + e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // try-with-resources closes the response on every path, including the early returns.
        try (Response rsp = response) {
            // The body is read before the status check so that an HTTP error message can include
            // it. A null body becomes an empty string, and new JSONObject then throws on a 2xx
            // reply.
            String body = rsp.body() == null ? "" : rsp.body().string();
            if (!rsp.isSuccessful()) {
                // The HTTP status becomes the error code, so a 500 reply reports code 500.
                fail(new ResultError(rsp.code(), "deviceRegister http " + rsp.code() + ": " + body));
                return;
            }
            JSONObject json = new JSONObject(body);
            // getString throws JSONException when any of the five keys is missing, which lands in
            // the catch below. reqNonce comes from params, not from the reply.
            DeviceRegisterRsp registerRsp = new DeviceRegisterRsp(json.getString("appId"),
                    json.getString("deviceName"), params.getNonce(), json.getString("rspNonce"),
                    json.getString("responseTime"), json.getString("signature"));
            // 与 writeDeviceInfo 相同的方式落盘
            if (!DeviceFileUtils.writeFile(registerRsp.toJsonString(), BillingSignatureServiceImpl.deviceFileName)) {
                fail(new ResultError(-1, "deviceRegister write device info error"));
                return;
            }
            // A null callBack is allowed: the file is still written and nothing is reported.
            if (callBack != null) {
                callBack.success(registerRsp);
            }
        } catch (IOException | JSONException e) {
            fail(new ResultError(-1, "deviceRegister response error: " + e.getMessage()));
        }
    }

    private void fail(ResultError error) {
        Log.e("c", error.getMessage());
        if (callBack != null) {
            callBack.fail(error);
        }
    }
}
