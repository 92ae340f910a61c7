package com.garmevel.radius;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The device's part, on the host: Robolectric's AudioSystem reports 0 output frames, so
 * AudioManager gives no PROPERTY_OUTPUT_FRAMES_PER_BUFFER. A phone reports its primary output's
 * buffer size; this one reports a common figure. Named in robolectric.properties.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowOutputFramesAudioSystem extends ShadowAudioSystem {
    public static final int FRAMES_PER_BUFFER = 192;

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return FRAMES_PER_BUFFER;
    }
}
