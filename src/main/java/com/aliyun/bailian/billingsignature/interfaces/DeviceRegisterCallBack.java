/*
 * Host-side receiver for deviceRegister. success is called only after the reply has been saved to
 * the device file.
 */
package com.aliyun.bailian.billingsignature.interfaces;

import com.aliyun.bailian.billingsignature.bean.DeviceRegisterRsp;
import com.aliyun.bailian.billingsignature.bean.ResultError;

/**
 * 设备注册回调（在网络线程回调）
 */
public interface DeviceRegisterCallBack {
    void success(DeviceRegisterRsp deviceRegisterRsp);

    void fail(ResultError error);
}
