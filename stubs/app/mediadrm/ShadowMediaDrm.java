/*
 * Only the device-unique-ID property returns a copy of the set bytes. Everything else gives null.
 */
package app.mediadrm;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * 替身（stand-in）：代替设备上的 Widevine DRM（android.media.MediaDrm），Robolectric 中没有它。
 *
 * <p>{@code getPropertyByteArray(PROPERTY_DEVICE_UNIQUE_ID)} 返回测试或示例给定的设备 ID 字节，
 * 未给定时返回 null（相当于没有 Widevine 的设备）。用 {@code @Config(shadows = ShadowMediaDrm.class)} 启用。</p>
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static byte[] deviceUniqueId;

    /**
     * 设置设备唯一 ID，传 null 表示设备没有 Widevine。
     */
    public static void setDeviceUniqueId(byte[] id) {
        deviceUniqueId = id;
    }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        return MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName) && deviceUniqueId != null
                ? deviceUniqueId.clone() : null;
    }
}
