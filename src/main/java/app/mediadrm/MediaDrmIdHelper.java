/*
 * Resolves a device ID from the platform MediaDrm API as a lowercase hex string and keeps it in
 * two cache layers: a volatile static field and a private SharedPreferences file. getDeviceId
 * checks the field, then the preferences, and only then opens a MediaDrm session under a class
 * lock. clearCache empties both layers, so the next call queries MediaDrm again.
 */
package app.mediadrm;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.util.Log;

import java.util.UUID;

/**
 * MediaDrm ID 辅助类。
 *
 * <p>封装 MediaDrm（Widevine）设备唯一 ID 的获取与持久化缓存逻辑。</p>
 *
 * <p>缓存策略：首次调用时通过 MediaDrm API 获取 Hex 编码的设备 ID，
 * 并写入 SharedPreferences；后续调用直接返回持久化缓存值，避免重复调用 API。</p>
 */
public abstract class MediaDrmIdHelper {

    private static final String PREF_NAME = "media_drm_prefs";
    private static final String KEY_DEVICE_ID = "drm_device_id";

    /**
     * Widevine DRM 方案 UUID。
     * 格式：edef8ba9-79d6-4ace-a3c8-27dcd51d21ed
     */
    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /**
     * 进程内内存缓存，避免重复读取 SharedPreferences。
     */
    public static volatile String sCachedDeviceId;

    /**
     * 获取 MediaDrm 设备 ID（Hex 编码字符串）。
     *
     * <p>执行顺序：</p>
     * <ol>
     *   <li>检查进程内内存缓存，命中则直接返回。</li>
     *   <li>读取 SharedPreferences 持久化缓存，命中则写入内存缓存并返回。</li>
     *   <li>通过 MediaDrm API 获取 deviceUniqueId，Hex 编码后持久化到
     *       SharedPreferences，同时写入内存缓存。</li>
     * </ol>
     *
     * @param context Android 上下文，内部使用 ApplicationContext 避免内存泄漏。
     * @return Hex 编码的 MediaDrm 设备 ID 字符串；若设备不支持 MediaDrm 则返回 null。
     */
    public static String getDeviceId(Context context) {
        // 第一层：进程内内存缓存
        if (sCachedDeviceId != null) {
            return sCachedDeviceId;
        }

        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // 第二层：SharedPreferences 持久化缓存
        String cached = prefs.getString(KEY_DEVICE_ID, null);
        if (cached != null) {
            sCachedDeviceId = cached;
            return cached;
        }

        // 第三层：通过 MediaDrm API 取原始数据并 Hex 编码
        synchronized (MediaDrmIdHelper.class) {
            // 双重检查
            if (sCachedDeviceId != null) {
                // Another thread may have finished the API path while this one waited for the
                // lock; returning its value avoids opening a second MediaDrm session.
                return sCachedDeviceId;
            }

            MediaDrm mediaDrm = null;
            try {
                mediaDrm = new MediaDrm(WIDEVINE_UUID);
                byte[] deviceIdBytes = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);

                // Each byte becomes two hex digits, so the capacity is twice the byte count.
                // Masking with 0xff turns a signed byte such as -1 into 255, which prints as "ff"
                // rather than a negative number.
                StringBuilder hexBuilder = new StringBuilder(deviceIdBytes.length * 2);
                for (byte b : deviceIdBytes) {
                    hexBuilder.append(String.format("%02x", b & 0xff));
                }
                String deviceId = hexBuilder.toString();

                // 持久化到 SharedPreferences，后续调用直接读取
                prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
                sCachedDeviceId = deviceId;
                return deviceId;
            } catch (Exception e) {
                // 设备不支持 MediaDrm 时降级返回 null
                Log.w("MediaDrmIdHelper", "MediaDrm not supported on this device: " + e.getMessage());
                // Any failure, whether in the constructor or the property read, returns null and
                // caches nothing, so every later call tries the API again.
                return null;
            } finally {
                if (mediaDrm != null) {
                    // Runs on every exit, including both returns and the exception path, so the
                    // session is held only for the property read.
                    mediaDrm.release();
                }
            }
        }
    }

    /**
     * 清除 MediaDrm 设备 ID 的全部缓存（内存 + SharedPreferences）。
     *
     * @param context Android 上下文。
     */
    public static void clearCache(Context context) {
        // clear() removes every key in this preferences file, not only the device ID key.
        sCachedDeviceId = null;
        context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
