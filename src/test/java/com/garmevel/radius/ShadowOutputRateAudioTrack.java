package com.garmevel.radius;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's part, on the host: Robolectric's AudioTrack reports a native output sample rate of
 * 0. This device reports 48000 Hz, and a test may change it as a new route would. Named in
 * robolectric.properties.
 */
@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class ShadowOutputRateAudioTrack extends ShadowAudioTrack {
    public static int outputSampleRate = 48000;

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return outputSampleRate;
    }
}
