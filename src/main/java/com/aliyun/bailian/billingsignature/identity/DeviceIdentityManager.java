/*
 * Resolves one identifier string for the host and reports its source. getDeviceIdentity tries
 * sources in a fixed order. A host-supplied value comes first, then a legacy value from
 * SharedPreferences or from a file on external storage; both are returned unchanged. Otherwise a
 * raw ID from MediaDrmIdHelper, ANDROID_ID or a persisted random UUID is joined with a namespace,
 * hashed by TextHasher and cut to 32 characters. The singleton keeps the last result and its
 * namespace in volatile fields, every return goes through the listener, and setCustomIdentity and
 * clearCache drop the cached result.
 */
package com.aliyun.bailian.billingsignature.identity;

import app.mediadrm.MediaDrmIdHelper;
import app.mediadrm.TextHasher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 设备标识符统一解析管理器（单例）。
 *
 * <p>解析策略：</p>
 * <ol>
 *   <li>优先使用宿主自定义用户标识（{@link #setCustomIdentity(String)}），原样返回。</li>
 *   <li>未设置自定义标识时，读取遗留兼容数据（SP → 外部存储文件），命中则原样返回。</li>
 *   <li>否则通过 {@link MediaDrmIdHelper} 获取设备唯一 ID，再降级至 ANDROID_ID。</li>
 *   <li>最低降级时生成随机 UUID 并持久化。</li>
 *   <li>第 3、4 步得到的原始 ID 与命名空间拼接后经 {@link TextHasher#hash(String)} 处理并截断。</li>
 *   <li>内置进程内缓存。</li>
 *   <li>通过 {@link OnIdentityResolvedListener} 回调输出解析结果和来源。</li>
 * </ol>
 */
public final class DeviceIdentityManager {

    private static final String TAG = "DeviceIdentity";
    private static final String LEGACY_SP_NAME = "device_uuid_util_prefs";
    private static final String LEGACY_SP_KEY = "cached_device_id";
    private static final String LEGACY_DIR = "tongyimetathings";
    private static final String LEGACY_FILE = ".device_id";
    /**
     * 最终标识最大长度（字符数）。
     */
    private static final int MAX_ID_LENGTH = 32;
    /**
     * The fallback UUID lives in its own preferences file, which clearCache and clearLegacyCache
     * never touch, so a device on the last fallback keeps the same UUID.
     */
    private static final String KEY_FALLBACK_UUID = "device_identity_fallback_uuid";
    private static final String FALLBACK_PREFS_NAME = "device_identity_prefs";

    private static volatile DeviceIdentityManager instance;

    /**
     * 进程内缓存的标识解析结果
     */
    private volatile DeviceIdentity cachedIdentity;
    /**
     * Holds the namespace argument exactly as passed, null included; it is compared on cache hits
     * only for non-CUSTOM results.
     */
    private volatile String cachedNamespace;

    /**
     * 宿主自定义用户标识，优先级最高
     */
    private volatile String customIdentity;

    /**
     * 标识解析完成 Hook 回调
     */
    private volatile OnIdentityResolvedListener listener;

    /**
     * 遗留标识文件的自定义存储目录，可选。
     */
    private volatile String legacyStoragePath;

    private DeviceIdentityManager() {
    }

    /**
     * 获取单例实例。
     */
    public static DeviceIdentityManager getInstance() {
        if (instance == null) {
            synchronized (DeviceIdentityManager.class) {
                if (instance == null) {
                    instance = new DeviceIdentityManager();
                }
            }
        }
        return instance;
    }

    /**
     * 从宿主设置自定义用户标识。
     * <p>
     * 调用后，下次获取标识时将优先使用该值，并清除进程内缓存。
     * </p>
     *
     * @param customId 用户标识（最长 32 字符）；传 null 可清除自定义标识。
     * @throws IllegalArgumentException 当 customId 长度超过 32 字符时抛出。
     */
    public void setCustomIdentity(String customId) {
        // Null skips the check and clears the host value. Because the limit equals MAX_ID_LENGTH,
        // a custom ID is never longer than a derived one.
        if (customId != null && customId.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException("Custom identity must not exceed " + MAX_ID_LENGTH + " characters, got " + customId.length());
        }
        // Only cachedIdentity is reset; cachedNamespace keeps its stale value until the next
        // resolve overwrites it.
        this.customIdentity = customId;
        // 自定义标识变更后清除缓存，使下次调用重新解析
        this.cachedIdentity = null;
    }

    /**
     * 设置标识解析完成的 Hook 回调。
     * <p>
     * 回调在每次 {@link #getDeviceIdentity} 返回前触发（包括命中缓存时）。
     * </p>
     *
     * @param listener Hook 回调实例，传 null 清除 Hook。
     */
    public void setOnIdentityResolvedListener(OnIdentityResolvedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置遗留标识文件的自定义存储目录。
     * <p>
     * 设置后，遗留标识文件将从该目录读取，而非默认路径。
     * </p>
     *
     * @param rootPath 目录路径，传 null 恢复默认。
     */
    public void setLegacyStoragePath(String rootPath) {
        this.legacyStoragePath = rootPath;
    }

    /**
     * 获取设备标识（使用默认命名空间：包名）。
     *
     * @param context Android 上下文。
     * @return 解析后的标识，包含来源信息。
     */
    public DeviceIdentity getDeviceIdentity(Context context) {
        return getDeviceIdentity(context, null);
    }

    /**
     * 获取设备标识（使用自定义命名空间参与派生），供宿主隔离不同业务体系。
     * <p>
     * 对 MediaDrm / ANDROID_ID / 随机 UUID 来源，不同的 {@code namespace} 会派生出不同的标识；
     * 自定义与遗留标识不随 namespace 变化。
     * </p>
     *
     * @param context       Android 上下文。
     * @param namespace     用于参与哈希的命名空间字符串，传 null 则使用包名作为默认命名空间。
     * @return 解析后的标识及来源信息。
     */
    public DeviceIdentity getDeviceIdentity(Context context, String namespace) {
        // 缓存命中：自定义标识始终视为同一标识（不随 namespace 变化）；其他来源须 namespace 相同才复用
        if (cachedIdentity != null
                && (cachedIdentity.getSource() == IdentitySource.CUSTOM
                    || objectsEqual(cachedNamespace, namespace))) {
            // Example: a MEDIA_DRM result cached for namespace "a" is recomputed when "b" is asked
            // for. A CUSTOM result, whether from setCustomIdentity or from legacy data, is
            // returned for any namespace.
            notifyListener(cachedIdentity);
            return cachedIdentity;
        }

        // ── 1. 自定义标识优先；未设置时读取遗留数据（SP → 外部存储文件） ─────
        // 两者均原样返回，来源记为 IdentitySource.CUSTOM。
        String customId = customIdentity;
        String finalId;
        IdentitySource source;

        // An empty string counts as unset, so after setCustomIdentity("") resolution falls through
        // to the legacy lookup.
        if (!TextUtils.isEmpty(customId)) {
            finalId = customId;
            source = IdentitySource.CUSTOM;

            Log.d(TAG, "标识解析完成 [CUSTOM] finalId=" + finalId
                            + ", source=" + source.name());
            DeviceIdentity result = new DeviceIdentity(finalId, source);

            cachedIdentity = result;
            cachedNamespace = namespace;

            notifyListener(result);
            return result;
        }
        else {
            // 未设置自定义标识时尝试读取遗留数据
            String legacyId = readLegacyDeviceId(context);
            if (!TextUtils.isEmpty(legacyId)) {
                finalId = legacyId;
                source = IdentitySource.CUSTOM;

                Log.d(TAG, "标识解析完成 [LEGACY→CUSTOM] finalId=" + finalId
                                + ", source=" + source.name());
                DeviceIdentity result = new DeviceIdentity(finalId, source);

                cachedIdentity = result;
                cachedNamespace = namespace;

                notifyListener(result);
                return result;
            }
        }

        // ── 2. 获取原始 ID：优先 MediaDrm，降级 ANDROID_ID，最低降级随机 UUID ─────
        String rawId;

        // 首选方案：通过 MediaDrm 获取设备唯一 ID
        String mediaDrmId = MediaDrmIdHelper.getDeviceId(context);
        String androidId = getAndroidId(context);
        if (!TextUtils.isEmpty(mediaDrmId)) {
            rawId = mediaDrmId;
            source = IdentitySource.MEDIA_DRM;
        }
        else if (!TextUtils.isEmpty(androidId)) {
            // 降级方案：使用 Settings.Secure.ANDROID_ID
            rawId = androidId;
            source = IdentitySource.ANDROID_ID;
        }
        else {
            // 最低降级：生成随机 UUID
            Log.w(TAG, "[WARNING] MediaDrm 和 ANDROID_ID 均不可用，已降级为随机 UUID。");
            // The UUID is persisted on first use, so later processes hash the same UUID and get
            // the same derived ID for a given namespace.
            rawId = getOrCreateFallbackUuid(context);
            source = IdentitySource.FALLBACK_UUID;
        }


        // ── 3. 确定命名空间，未指定时使用包名
        String effectiveNamespace;
        // Only null triggers the package-name default; an empty-string namespace is hashed as
        // given.
        if (namespace != null ) {
            effectiveNamespace = namespace;
        }
        else {
            effectiveNamespace = context.getPackageName();
        }

        // ── 4. 原始 ID 与命名空间拼接后哈希，并截断为最终标识
        finalId = truncateId(TextHasher.hash(rawId + "|" + effectiveNamespace));

        // ── 5. 输出
        Log.d(TAG, "标识解析完成 [" + source + "] derivedId=" + finalId
                        + ", source=" + source.name());

        // ── 6. 写入进程内缓存（派生标识不写入遗留兼容 SP，以免下次被当作遗留标识读回）─────
        DeviceIdentity result = new DeviceIdentity(finalId, source);
        cachedIdentity = result;
        // Stores the caller's argument, not effectiveNamespace. The default overload therefore
        // caches under null and does not share a cache hit with an explicit package-name argument,
        // although both produce the same ID.
        cachedNamespace = namespace;

        notifyListener(result);

        return result;
    }

    /**
     * 清除进程内缓存及本地持久化缓存。
     * <p>
     * 清除范围包括：进程内缓存、MediaDrmIdHelper 缓存，以及遗留兼容 SP 中的标识。
     * </p>
     *
     * @param context Android 上下文。
     */
    public void clearCache(Context context) {
        cachedIdentity = null;
        cachedNamespace = null;
        // With a null context only the in-memory fields are reset; clearLegacyCache ignores null
        // as well.
        if (context != null) {
        	// 重置 MediaDrm 本地存储的标识 ID
            MediaDrmIdHelper.clearCache(context);
        }
        // 重置遗留标识的存储
        clearLegacyCache(context);
    }

    /**
     * 清除遗留兼容 SP 中缓存的标识。
     *
     * @param context Android 上下文。
     */
    public void clearLegacyCache(Context context) {
        if (context != null) {
            // Removes only this one key. The external storage file is not deleted, so a later
            // resolve reads the file again and writes its value back into this key.
            context.getApplicationContext().getSharedPreferences(LEGACY_SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(LEGACY_SP_KEY)
                    .apply();
        }
    }

    // ─────────────────── 回退 UUID ────────────────────────────────────────

    private String getAndroidId(Context context) {
        try {
            // Any exception while reading the setting yields null, and the caller moves on to the
            // UUID fallback.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    private String getOrCreateFallbackUuid(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(FALLBACK_PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_FALLBACK_UUID, null);
        if (stored != null) {
            return stored;
        }
        String newUuid = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_FALLBACK_UUID, newUuid).apply();
        return newUuid;
    }

    // ─────────────────── 遗留兼容读取（内部） ────────────────────────────────

    /**
     * Hook 回调通知
     */
    private void notifyListener(DeviceIdentity identity) {
        // Reading the field once into a local keeps a concurrent
        // setOnIdentityResolvedListener(null) from nulling it between the check and the call. The
        // listener runs on the caller's thread before the result is returned.
        OnIdentityResolvedListener l = listener;
        if (l != null) {
            l.onIdentityResolved(identity);
        }
    }

    /**
     * 按顺序遍历遗留数据源（SP → 外部存储文件），返回第一个有效标识。
     */
    private String readLegacyDeviceId(Context context) {
        // 1. SP（默认路径）
        try {
            String fromSp = context.getApplicationContext()
                    .getSharedPreferences(LEGACY_SP_NAME, Context.MODE_PRIVATE)
                    .getString(LEGACY_SP_KEY, null);
            // Values made only of whitespace are skipped; a non-blank value is returned untrimmed.
            if (!TextUtils.isEmpty(fromSp) && !fromSp.trim().isEmpty()) {
                return fromSp;
            }
        } catch (Exception e) {
            Log.e(TAG, "readLegacyDeviceId SP error: " + e.getMessage());
        }

        // 2. 外部存储文件（默认路径）
        String fromExt = readDeviceIdFromExternalStorage();
        if (!TextUtils.isEmpty(fromExt) && !fromExt.trim().isEmpty()) {
            // 写回 SP 缓存（不动原始值）
            saveLegacyCache(context, fromExt);
            return fromExt;
        }
        return null;
    }

    /**
     * 将标识写入遗留兼容 SP 缓存。
     */
    private void saveLegacyCache(Context context, String deviceId) {
        // SP 默认路径
        try {
            context.getApplicationContext()
                    .getSharedPreferences(LEGACY_SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(LEGACY_SP_KEY, deviceId)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "saveLegacyCache error: " + e.getMessage());
        }
    }

    // ─────────────────── 外部存储文件读取 ────────────────────────────────────

    private String readDeviceIdFromExternalStorage() {
        FileInputStream fis = null;
        try {
            File file = getLegacyDeviceIdFile();
            if (file != null && file.exists()) {
                fis = new FileInputStream(file);
                // Only the bytes from one read call into a 256-byte buffer are used, and they are
                // trimmed of surrounding whitespace. A read of -1 or 0 returns null.
                byte[] buffer = new byte[256];
                int length = fis.read(buffer);
                if (length > 0) {
                    return new String(buffer, 0, length, StandardCharsets.UTF_8).trim();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readDeviceIdFromExternalStorage: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * 获取外部存储遗留文件，支持自定义存储路径。
     */
    private File getLegacyDeviceIdFile() {
        try {
            File root;
            String path = legacyStoragePath;
            // A custom path replaces the whole root, so the file is read at that path plus
            // "/.device_id" with no LEGACY_DIR folder. By default, from Android Q the root is
            // under the public Documents directory, and before that under the external storage
            // root.
            if (!TextUtils.isEmpty(path)) {
                root = new File(path);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                root = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                        LEGACY_DIR);
            } else {
                root = new File(Environment.getExternalStorageDirectory(), LEGACY_DIR);
            }
            return new File(root, LEGACY_FILE);
        } catch (Exception e) {
            return null;
        }
    }

    // ─────────────────── 工具方法 ────────────────────────────────────

    /**
     * 将标识截断至 {@link #MAX_ID_LENGTH} 字符。
     */
    private String truncateId(String id) {
        // Example: a 64-character hash keeps its first 32 characters; input of 32 or fewer
        // characters passes unchanged.
        if (id.length() > MAX_ID_LENGTH) {
            id = id.substring(0, MAX_ID_LENGTH);
        }
        return id;
    }

    /**
     * 比较两个对象是否相等（null 安全）。
     */
    private static boolean objectsEqual(Object a, Object b) {
        // The same reference, including two nulls, counts as equal; otherwise the result comes
        // from equals.
        return a == b || (a != null && a.equals(b));
    }
}
