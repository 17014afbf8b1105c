package com.aliyun.bailian.billingsignature.interfaces;

import com.aliyun.bailian.billingsignature.bean.AnalyzeTokenSignRsp;
import com.aliyun.bailian.billingsignature.bean.DeviceRegisterInfo;
import com.aliyun.bailian.billingsignature.bean.DeviceRegisterParams;
import com.aliyun.bailian.billingsignature.bean.DeviceRegisterRsp;
import com.aliyun.bailian.billingsignature.bean.GenGetTokenParams;
import com.aliyun.bailian.billingsignature.bean.InitParams;
import com.aliyun.bailian.billingsignature.bean.LicenseSignatureParams;
import com.aliyun.bailian.billingsignature.bean.Result;

import org.json.JSONObject;

/**
 * 百炼计费签名服务
 */
public interface BailianBillingSignatureService {
    /**
     * 初始化
     */
    void initialize(InitParams params, InitCallBack callBack);

    /**
     * 生成设备注册请求签名（宿主自行发起 HTTP 请求）
     */
    Result genRegisterReq(DeviceRegisterInfo deviceRegisterInfo);

    /**
     * 保存宿主自行获取的设备注册响应
     */
    Result writeDeviceInfo(DeviceRegisterRsp deviceRegisterRsp);

    /**
     * 生成获取 Token 请求签名（宿主自行发起 HTTP 请求）
     */
    Result genGetTokenReq(GenGetTokenParams genGetTokenParams);

    /**
     * 解析宿主自行获取的 Token 响应
     */
    Result getToken(AnalyzeTokenSignRsp analyzeTokenSignRsp);

    /**
     * 设备注册
     */
    void deviceRegister(DeviceRegisterParams deviceRegisterParams, DeviceRegisterCallBack deviceAuthCallBack);

    /**
     * 获取 Token
     */
    void getToken(GenGetTokenParams tokenParams, GetTokenCallBack getTokenCallBack);

    /**
     * 生成 License 签名
     */
    JSONObject getLicenseSignature(LicenseSignatureParams licenseSignatureParams);

    /**
     * 设备是否已注册
     */
    boolean deviceIsRegistered();

    /**
     * 删除设备注册信息
     */
    boolean deviceReset();
}
