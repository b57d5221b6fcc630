/*
 * Checks that getting the Glide instance applies the app's configuration by reading back the
 * decode format it settled on.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheModuleRegisteredInTheManifest() {
        // Glide's own default is PREFER_RGB_565; only GlideConfiguration sets ARGB_8888.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format getter is called by reflection rather than through Glide's API.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
