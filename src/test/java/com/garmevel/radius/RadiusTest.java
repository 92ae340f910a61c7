/*
 * Tests Radius directly: the token check and null arguments at construction, how registering and
 * unregistering a Transmitter and a Receiver move the audio system between IDLE, INPUT, OUTPUT and
 * DUPLEX, the broadcast volume held during output, and the destroyed state after ON_STOP. Tests
 * that need a working Radius take one from TestLifecycle.licensedRadius and store it in the radius
 * field, so tearDown can unregister everything and end the volume polling thread. mode() and
 * runVolumeTicks reach private audio system fields by reflection.
 */
package com.garmevel.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.HandlerThread;

import com.garmevel.common.StreamBuilder;
import com.garmevel.common.exceptions.AuthorizationDeniedException;
import com.garmevel.common.exceptions.InsufficientPermissionsException;
import com.garmevel.common.exceptions.InvalidTokenException;
import com.garmevel.radius.AudioSystem.AudioSystemMode;
import com.garmevel.radius.exceptions.RadiusDestroyedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RadiusTest {
    private Application app;
    private TestLifecycle lifecycle;
    private AudioManager audioManager;
    private Radius radius;
    /**
     * Two separate recorders are passed as callbacks; no test here reads what they record.
     */
    private final Transmitter.TransmitterCallback txCallback = new TransmitterReceiverTest.Recorder();
    private final Receiver.ReceiverCallback rxCallback = new TransmitterReceiverTest.Recorder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        lifecycle = new TestLifecycle();
    }

    @After
    public void tearDown() throws Exception {
        // IDLE ends the volume polling thread that output started.
        if (radius != null && (boolean) ReflectionHelpers.getField(radius, "mUsable")) {
            radius.unregisterAll();
        }
    }

    private AudioSystemMode mode() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(radius, "mAudioSystem"), "mMode");
    }

    /** Lets the volume polling thread run its ticks for the given time. */
    private void runVolumeTicks(long millis) {
        HandlerThread thread = ReflectionHelpers.getField(ReflectionHelpers.getField(radius, "mAudioSystem"),
                "mVolumeCheckHandlerThread");
        // Steps 250 ms at a time, idling the main looper and then the polling thread's looper so
        // that ticks coming due are run; 500 ms gives two steps.
        for (long done = 0; done < millis; done += 250) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Shadows.shadowOf(thread.getLooper()).idle();
        }
    }

    @Test
    public void createChecksTheTokenAndRefusesNullArguments() {
        // Both constructors check the token: a non-empty token is denied, an empty one is invalid,
        // and each null argument gives NullPointerException.
        assertThrows(AuthorizationDeniedException.class, () -> new Radius(lifecycle, app, "a-token"));
        assertThrows(InvalidTokenException.class, () -> new Radius(lifecycle, app, ""));
        StreamBuilder out = new StreamBuilder(app, StreamBuilder.Direction.OUTPUT);
        StreamBuilder in = new StreamBuilder(app, StreamBuilder.Direction.INPUT);
        assertThrows(AuthorizationDeniedException.class, () -> new Radius(lifecycle, app, "a-token", out, in));
        assertThrows(NullPointerException.class, () -> new Radius(null, app, "a-token"));
        assertThrows(NullPointerException.class, () -> new Radius(lifecycle, null, "a-token"));
        assertThrows(NullPointerException.class, () -> new Radius(lifecycle, app, null));
        assertThrows(NullPointerException.class, () -> new Radius(lifecycle, app, "a-token", out, null));
    }

    @Test
    public void audioModeFollowsTheRegistrations() throws Exception {
        radius = lifecycle.licensedRadius(app);
        Receiver receiver = new Receiver(Radius.PROFILE_STANDARD2, rxCallback);
        Transmitter transmitter = new Transmitter(Radius.PROFILE_STANDARD2, txCallback);

        // The mode follows what is registered: receiver alone INPUT, both DUPLEX, transmitter
        // alone OUTPUT, none IDLE.
        radius.registerReceiver(receiver);
        assertEquals(AudioSystemMode.INPUT, mode());
        radius.registerTransmitter(transmitter);
        assertEquals(AudioSystemMode.DUPLEX, mode());
        radius.unregisterReceiver(receiver);
        assertEquals(AudioSystemMode.OUTPUT, mode());
        radius.registerReceiver(receiver);
        radius.unregisterTransmitter(transmitter);
        assertEquals(AudioSystemMode.INPUT, mode());
        radius.unregisterReceiver(receiver);
        assertEquals(AudioSystemMode.IDLE, mode());

        radius.registerTransmitter(transmitter);
        assertEquals(AudioSystemMode.OUTPUT, mode());
        radius.registerReceiver(receiver);
        // unregisterAll returns to IDLE and unregisters the transmitter as well, so its isEmpty
        // then throws.
        radius.unregisterAll();
        assertEquals(AudioSystemMode.IDLE, mode());
        assertThrows(Exception.class, transmitter::isEmpty);
    }

    @Test
    public void registrationsCountOnceAndOnlyWhenTheEngineTakesThem() throws Exception {
        radius = lifecycle.licensedRadius(app);
        Receiver receiver = new Receiver(Radius.PROFILE_STANDARD2, rxCallback);
        Transmitter transmitter = new Transmitter(Radius.PROFILE_STANDARD2, txCallback);
        Transmitter stranger = new Transmitter(Radius.PROFILE_STANDARD2, txCallback);

        radius.registerTransmitter(transmitter);
        // Registering the same transmitter twice counts once, so one unregister reaches IDLE;
        // unregistering a stranger or a receiver that was never registered changes nothing.
        radius.registerTransmitter(transmitter);
        radius.unregisterTransmitter(stranger);
        assertEquals(AudioSystemMode.OUTPUT, mode());
        radius.unregisterReceiver(receiver);
        assertEquals(AudioSystemMode.OUTPUT, mode());
        radius.unregisterTransmitter(transmitter);
        assertEquals(AudioSystemMode.IDLE, mode());

        // Without RECORD_AUDIO the receiver's register throws InsufficientPermissionsException and
        // is not counted, so the transmitter registered afterwards gives OUTPUT, not DUPLEX.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        try {
            radius.registerReceiver(receiver);
            fail("a receiver registered without RECORD_AUDIO");
        } catch (Exception e) {
            assertTrue(e instanceof InsufficientPermissionsException);
        }
        radius.registerTransmitter(transmitter);
        assertEquals(AudioSystemMode.OUTPUT, mode());
    }

    @Test
    public void outputHoldsTheBroadcastVolumeAndIdleBringsTheSavedOneBack() throws Exception {
        radius = lifecycle.licensedRadius(app);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume 4 is what output saves on start. After two ticks the stream is at its maximum, a
        // drop to 1 is pushed back to the maximum by the next tick, and unregistering brings back
        // 4.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Transmitter transmitter = new Transmitter(Radius.PROFILE_STANDARD2, txCallback);

        radius.registerTransmitter(transmitter);
        runVolumeTicks(500);
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        runVolumeTicks(250);
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        radius.unregisterTransmitter(transmitter);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPixel3XlBroadcastsAtThreeQuartersOfTheMaximum() throws Exception {
        // With this model string the held volume is the maximum times 0.75, truncated: a maximum
        // of 15 would give (int) 11.25 = 11.
        ShadowBuild.setModel("Pixel 3 XL");
        radius = lifecycle.licensedRadius(app);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        radius.registerTransmitter(new Transmitter(Radius.PROFILE_STANDARD2, txCallback));
        runVolumeTicks(500);
        assertEquals((int) (max * .75), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void onStopMakesEveryCallThrowRadiusDestroyed() throws Exception {
        radius = lifecycle.licensedRadius(app);
        Transmitter transmitter = new Transmitter(Radius.PROFILE_STANDARD2, txCallback);
        Receiver receiver = new Receiver(Radius.PROFILE_STANDARD2, rxCallback);
        radius.registerReceiver(receiver);

        // ON_STOP reaches the Radius as an observer and clears mUsable; after that every register
        // or unregister call throws, including for the receiver registered before.
        lifecycle.stop();

        assertThrows(RadiusDestroyedException.class, () -> radius.registerTransmitter(transmitter));
        assertThrows(RadiusDestroyedException.class, () -> radius.registerReceiver(receiver));
        assertThrows(RadiusDestroyedException.class, () -> radius.unregisterTransmitter(transmitter));
        assertThrows(RadiusDestroyedException.class, () -> radius.unregisterReceiver(receiver));
        assertThrows(RadiusDestroyedException.class, radius::unregisterAll);
        assertFalse((boolean) ReflectionHelpers.getField(radius, "mUsable"));
    }

    @Test
    public void profilesAreTheProfileNamesAndTheVersionIsSet() {
        // Each PROFILE_ constant is valid and the bare name "standard" is not; getVersion must
        // report 1.1.0.
        assertTrue(Radius.profileIsValid(Radius.PROFILE_STANDARD2));
        assertTrue(Radius.profileIsValid(Radius.PROFILE_PKAB2));
        assertTrue(Radius.profileIsValid(Radius.PROFILE_COMPRESSION));
        assertFalse(Radius.profileIsValid("standard"));
        assertEquals("1.1.0", Radius.getVersion());
    }
}
