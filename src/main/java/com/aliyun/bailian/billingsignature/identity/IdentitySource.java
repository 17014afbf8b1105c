package com.aliyun.bailian.billingsignature.identity;

/**
 * 设备标识来源。
 */
public enum IdentitySource {
    /** 宿主自定义标识或遗留兼容数据，原样返回 */
    CUSTOM,
    /** MediaDrm（Widevine）设备唯一 ID 派生 */
    MEDIA_DRM,
    /** Settings.Secure.ANDROID_ID 派生 */
    ANDROID_ID,
    /** 持久化的随机 UUID 派生 */
    FALLBACK_UUID
}
