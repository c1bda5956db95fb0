/*
 * Checks that the Unity vibrator wrapper, given the application context, reports a vibrator and
 * runs it for the requested time, read back from Robolectric's shadow Vibrator.
 */
package com.rz.gltsdk.sdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unity.vibrator.yudiz.vibrator.UnityVibrator;

@RunWith(RobolectricTestRunner.class)
public class UnityVibratorTest {

    @Test
    public void vibratesForTheGivenTime() {
        Context context = RuntimeEnvironment.getApplication();
        UnityVibrator.getInstance().SetContext(context);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        assertTrue(UnityVibrator.getInstance().HasVibrator());
        // The second argument is passed through; only the 250 ms duration is checked.
        UnityVibrator.getInstance().Vibrate(250, 128);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }
}
