/*
 * Robolectric test of MediaDrmIdHelper's device id caching, with ShadowMediaDrm supplying the
 * device unique id. It checks that the id comes out as lowercase hex and that it survives a reset
 * of the in-memory field while the device returns no id. It also checks that clearCache removes
 * the id.
 */
package app.mediadrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaDrm.class)
public class MediaDrmIdHelperTest {

    @Test
    public void deviceIdInHexKeptInPreferencesUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // Starts from a cleared state, so an id left behind by another test cannot satisfy the
        // assertions.
        MediaDrmIdHelper.clearCache(context);
        ShadowMediaDrm.setDeviceUniqueId(new byte[]{0x01, (byte) 0xab, (byte) 0xff});
        // The bytes 0x01, 0xab and 0xff become "01abff": two lowercase digits per byte, with the
        // leading zero kept.
        assertEquals("01abff", MediaDrmIdHelper.getDeviceId(context));

        // 内存缓存清空、设备不再给出 ID 时，仍从 SharedPreferences 读回
        MediaDrmIdHelper.sCachedDeviceId = null;
        ShadowMediaDrm.setDeviceUniqueId(null);
        assertEquals("01abff", MediaDrmIdHelper.getDeviceId(context));

        MediaDrmIdHelper.clearCache(context);
        // With both caches cleared and ShadowMediaDrm still returning null, no id is left to
        // return.
        assertNull(MediaDrmIdHelper.getDeviceId(context));
    }
}
