package com.aliyun.bailian.billingsignature.constants;

/**
 * License 签名类型
 */
public enum LicenseType {
    /** 同时生成 device_info 与 license_info 签名 */
    DEVICE_AND_LICENSE,
    /** 仅生成 license_info 签名 */
    LICENSE_INFO,
    /** 仅生成 device_info 签名（需设备已注册） */
    DEVICE_INFO
}
