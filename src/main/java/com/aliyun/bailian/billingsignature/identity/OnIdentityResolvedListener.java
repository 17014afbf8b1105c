package com.aliyun.bailian.billingsignature.identity;

/**
 * 标识解析完成 Hook 回调。
 */
public interface OnIdentityResolvedListener {
    /**
     * 每次 {@link DeviceIdentityManager#getDeviceIdentity} 返回前触发（包括命中缓存时）。
     */
    void onIdentityResolved(DeviceIdentity identity);
}
