/*
 * Checks that the Glide instance obtained for the test application prefers ARGB_8888 decoding.
 */
package com.telvovo.bcs.lagupss.sleman;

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
    public void manifestModuleSetsArgb8888() {
        // Glide 3.7.0 keeps the decode format behind a package-private getter.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // ReflectionHelpers calls getDecodeFormat by name and returns its value, which is compared
        // with PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
