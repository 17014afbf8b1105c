/*
 * Immutable pair of a resolved device id and the IdentitySource it came from.
 * DeviceIdentityManager.getDeviceIdentity returns it and OnIdentityResolvedListener receives it.
 * The 32-character limit is not checked in this class.
 */
package com.aliyun.bailian.billingsignature.identity;

/**
 * 设备标识解析结果：最终标识及其来源。
 */
public final class DeviceIdentity {
    private final String id;
    private final IdentitySource source;

    public DeviceIdentity(String id, IdentitySource source) {
        this.id = id;
        this.source = source;
    }

    /**
     * 最终标识（最长 32 字符）。
     */
    public String getId() {
        return id;
    }

    public IdentitySource getSource() {
        return source;
    }
}
