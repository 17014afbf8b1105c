/*
 * Robolectric tests of how DeviceIdentityManager picks a device identity: a custom identity, a
 * value left by legacy storage (preferences or a file), a MediaDrm device ID, ANDROID_ID, or a
 * stored random UUID. The manager is one shared instance, so setUp resets all of its settings
 * before each test. Hardware-based IDs are checked against a SHA-256 digest of the raw ID and a
 * namespace. Custom and legacy IDs come back unchanged. The listener is checked to receive the
 * very object that getDeviceIdentity returns.
 */
package com.aliyun.bailian.billingsignature.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.provider.Settings;

import app.mediadrm.ShadowMediaDrm;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class DeviceIdentityManagerTest {
    /**
     * Written as lowercase hex these bytes are "1234abcd", the raw ID that the expected digest is
     * computed from.
     */
    private static final byte[] DRM_ID = {0x12, 0x34, (byte) 0xab, (byte) 0xcd};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getInstance hands back the same manager to every test, so settings from one test would leak
     * into the next without setUp.
     */
    private final DeviceIdentityManager manager = DeviceIdentityManager.getInstance();

    @Before
    public void setUp() {
        // A null DRM ID makes the MediaDrm shadow report no device ID, so each test turns on the
        // sources it needs.
        ShadowMediaDrm.setDeviceUniqueId(null);
        manager.setCustomIdentity(null);
        manager.setOnIdentityResolvedListener(null);
        manager.setLegacyStoragePath(null);
        // Cleared last, after the custom identity, listener and legacy path are reset, so no
        // identity cached by an earlier test is returned.
        manager.clearCache(context);
    }

    @Test
    public void mediaDrmIdentityIsHashedHeardAndDerivedPerNamespace() throws Exception {
        ShadowMediaDrm.setDeviceUniqueId(DRM_ID);
        List<DeviceIdentity> heard = new ArrayList<>();
        manager.setOnIdentityResolvedListener(heard::add);

        DeviceIdentity identity = manager.getDeviceIdentity(context);
        assertEquals(IdentitySource.MEDIA_DRM, identity.getSource());
        // The default namespace is the package name, so the expected ID is the first 32 hex chars
        // of SHA-256("1234abcd|" + package name).
        assertEquals(derived("1234abcd", context.getPackageName()), identity.getId());
        assertSame(identity, heard.get(0));

        DeviceIdentity other = manager.getDeviceIdentity(context, "other");
        assertEquals(IdentitySource.MEDIA_DRM, other.getSource());
        assertEquals(derived("1234abcd", "other"), other.getId());
        // Asking for another namespace must not replace the result cached for the default
        // namespace.
        assertEquals(identity.getId(), manager.getDeviceIdentity(context).getId());
    }

    @Test
    public void legacySpIdIsUsedUntilClearLegacyCache() {
        // commit() writes at once, so the value is already stored when the manager first looks.
        context.getSharedPreferences("device_uuid_util_prefs", Context.MODE_PRIVATE)
                .edit().putString("cached_device_id", "legacy-sp-id").commit();
        DeviceIdentity legacy = manager.getDeviceIdentity(context, "a");
        // A legacy preference value is reported as CUSTOM and returned as stored, without hashing
        // with the namespace.
        assertEquals(IdentitySource.CUSTOM, legacy.getSource());
        assertEquals("legacy-sp-id", legacy.getId());

        manager.clearLegacyCache(context);
        // The custom identity is cleared along with the legacy cache before a DRM ID is supplied,
        // and the next lookup is then expected to come from MediaDrm.
        manager.setCustomIdentity(null);
        ShadowMediaDrm.setDeviceUniqueId(DRM_ID);
        assertEquals(IdentitySource.MEDIA_DRM, manager.getDeviceIdentity(context, "a").getSource());
    }

    @Test
    public void androidIdThenStoredRandomUuid() throws Exception {
        // No DRM ID is set (see setUp), so ANDROID_ID is the source expected to be used.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        DeviceIdentity identity = manager.getDeviceIdentity(context);
        assertEquals(IdentitySource.ANDROID_ID, identity.getSource());
        assertEquals(derived("android-id-1", context.getPackageName()), identity.getId());

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // The cache is cleared so that the missing ANDROID_ID takes effect and the random-UUID
        // fallback is reached.
        manager.clearCache(context);
        DeviceIdentity fallback = manager.getDeviceIdentity(context);
        assertEquals(IdentitySource.FALLBACK_UUID, fallback.getSource());
        manager.clearCache(context);
        // The UUID must survive clearCache, which shows it is stored apart from the cache and
        // reused.
        assertEquals(fallback.getId(), manager.getDeviceIdentity(context).getId());
    }

    @Test
    public void legacyFileIsReturnedAsIs() throws Exception {
        File legacy = new File(folder.getRoot(), ".device_id");
        // The trailing newline must be stripped, since the expected ID is "legacy-id-42".
        Files.write(legacy.toPath(), "legacy-id-42\n".getBytes(StandardCharsets.UTF_8));
        // The manager is given the folder, not the file, and is expected to find ".device_id"
        // inside it.
        manager.setLegacyStoragePath(folder.getRoot().getPath());

        DeviceIdentity identity = manager.getDeviceIdentity(context);
        assertEquals(IdentitySource.CUSTOM, identity.getSource());
        assertEquals("legacy-id-42", identity.getId());
    }

    @Test
    public void customIdentityIsUsedAsIsAndLimitedTo32() {
        manager.setCustomIdentity("host-user-7");
        assertEquals("host-user-7", manager.getDeviceIdentity(context, "a").getId());
        assertEquals(IdentitySource.CUSTOM, manager.getDeviceIdentity(context, "b").getSource());
        // 33 characters are refused, which puts the limit at 32.
        assertThrows(IllegalArgumentException.class, () -> manager.setCustomIdentity("x".repeat(33)));
    }

    /**
     * Example: rawId "1234abcd" and namespace "other" give SHA-256 of "1234abcd|other". Its 64 hex
     * chars are cut to the first 32, which is 128 bits.
     */
    private static String derived(String rawId, String namespace) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((rawId + "|" + namespace).getBytes(StandardCharsets.UTF_8));
        return Hex.toHexString(digest).substring(0, 32);
    }
}
