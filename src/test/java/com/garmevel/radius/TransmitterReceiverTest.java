/*
 * Drives Transmitter and Receiver against a Radius instance and records every callback as text, so
 * each test can compare the exact order of events. setUp grants the audio permission, obtains a
 * Radius and builds a standard2 transmitter that reports to the shared Recorder. Tests register
 * receivers and transmitters before calling transmit, beacon or clear. tearDown unregisters them
 * all. The assertions run straight after each call returns, so they rely on callbacks being
 * delivered before it returns.
 */
package com.garmevel.radius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.garmevel.common.exceptions.InvalidProfileException;
import com.garmevel.common.exceptions.InvalidTonePayloadException;
import com.garmevel.radius.exceptions.TransmitterNotRegisteredException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransmitterReceiverTest {

    /** Writes down each SDK callback; payloads as their digits. */
    static class Recorder implements Transmitter.TransmitterCallback, Receiver.ReceiverCallback {
        final List<String> events = new ArrayList<>();
        final List<Tone> heard = new ArrayList<>();

        @Override public void onTransmitComplete(Transmitter t, Tone tone) { events.add("complete " + hex(tone)); }
        @Override public void onTransmitterEmpty(Transmitter t) { events.add("empty"); }
        @Override public void onToneReceived(Receiver receiver, Tone tone) {
            heard.add(tone);
            events.add("received " + hex(tone));
        }

        /**
         * Each byte becomes two hex digits, so the payload {0x12, 0x34} becomes "1234" and {7}
         * becomes "07".
         */
        private static String hex(Tone tone) {
            StringBuilder s = new StringBuilder();
            for (byte b : tone.getData()) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        }
    }

    private Application app;
    private Radius radius;
    private final Recorder recorder = new Recorder();
    private Transmitter transmitter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted through Robolectric's shadow of the application before any
        // Radius or Receiver is created.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        radius = new TestLifecycle().licensedRadius(app);
        transmitter = new Transmitter(Radius.PROFILE_STANDARD2, recorder);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing registrations keeps one test's transmitters and receivers from getting
        // callbacks in the next test.
        radius.unregisterAll();
    }

    @Test
    public void transmitPlaysTheToneThenTheQueueIsEmpty() throws Exception {
        radius.registerReceiver(new Receiver(Radius.PROFILE_STANDARD2, recorder));
        radius.registerTransmitter(transmitter);

        transmitter.transmit(new Tone(new byte[] {0x12, 0x34}));

        // The receiver hears the tone before the transmitter reports it complete. Once the queue
        // drains, "empty" follows.
        assertEquals(Arrays.asList("received 1234", "complete 1234", "empty"), recorder.events);
        assertTrue(transmitter.isEmpty());
    }

    @Test
    public void transmitOfAListPlaysInOrderAfterCheckingItWhole() throws Exception {
        radius.registerTransmitter(transmitter);
        ArrayList<Tone> tones = new ArrayList<>(Arrays.asList(new Tone(new byte[] {1}), new Tone(new byte[] {2})));

        transmitter.transmit(tones);
        assertEquals(Arrays.asList("complete 01", "complete 02", "empty"), recorder.events);

        recorder.events.clear();
        tones.add(new Tone(new byte[0]));
        // Adding one empty payload makes the whole list throw. Because events stays empty, neither
        // valid tone ahead of it was played.
        assertThrows(InvalidTonePayloadException.class, () -> transmitter.transmit(tones));
        // An empty list plays nothing and also raises no "empty" callback.
        transmitter.transmit(new ArrayList<>());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void aBeaconPlaysAndStaysQueuedUntilCleared() throws Exception {
        radius.registerTransmitter(transmitter);

        transmitter.beacon(new Tone(new byte[] {0x07}));
        // A beacon reports completion once but stays queued, so isEmpty is false. Only clear
        // removes it and fires "empty".
        assertEquals(Arrays.asList("complete 07"), recorder.events);
        assertFalse(transmitter.isEmpty());

        transmitter.clear();
        assertTrue(transmitter.isEmpty());
        assertEquals(Arrays.asList("complete 07", "empty"), recorder.events);
    }

    @Test
    public void payloadsAndProfilesAreChecked() throws Exception {
        // Each of the four queue operations throws before registration, not just transmit.
        assertThrows(TransmitterNotRegisteredException.class, () -> transmitter.transmit(new Tone(new byte[] {1})));
        assertThrows(TransmitterNotRegisteredException.class, () -> transmitter.beacon(new Tone(new byte[] {1})));
        assertThrows(TransmitterNotRegisteredException.class, transmitter::clear);
        assertThrows(TransmitterNotRegisteredException.class, transmitter::isEmpty);

        Transmitter pkab = new Transmitter(Radius.PROFILE_PKAB2, recorder);
        radius.registerTransmitter(pkab);
        // The PKAB2 profile caps payloads at 8 bytes, so 0 and 9 bytes are rejected and exactly 8
        // bytes is accepted.
        assertThrows(InvalidTonePayloadException.class, () -> pkab.transmit(new Tone(new byte[0])));
        assertThrows(InvalidTonePayloadException.class, () -> pkab.transmit(new Tone(new byte[9])));
        pkab.transmit(new Tone(new byte[8]));

        assertEquals(255, transmitter.getMaxPayloadSizeBytes());
        assertEquals(8, pkab.getMaxPayloadSizeBytes());
        assertEquals(32, new Transmitter(Radius.PROFILE_COMPRESSION, recorder).getMaxPayloadSizeBytes());
        assertEquals(Radius.PROFILE_PKAB2, pkab.getProfile());
        // A profile name outside the Radius constants, such as "standard", is rejected when the
        // object is built, not when it is registered.
        assertThrows(InvalidProfileException.class, () -> new Transmitter("standard", recorder));
        assertThrows(InvalidProfileException.class, () -> new Receiver("standard", recorder));
    }

    @Test
    public void onlyReceiversOfTheToneProfileHearItWithItsFigures() throws Exception {
        Recorder standard = new Recorder();
        Recorder compression = new Recorder();
        radius.registerReceiver(new Receiver(Radius.PROFILE_STANDARD2, standard));
        radius.registerReceiver(new Receiver(Radius.PROFILE_COMPRESSION, compression));
        radius.registerTransmitter(transmitter);

        transmitter.transmit(new Tone(new byte[] {0x45}));

        // A receiver registered for the compression profile never hears a standard2 tone.
        assertTrue(compression.heard.isEmpty());
        Tone tone = standard.heard.get(0);
        assertArrayEquals(new byte[] {0x45}, tone.getData());
        assertEquals(Radius.PROFILE_STANDARD2, tone.getProfile());
        // A delta of 0 asks for exact figures: 40.0 dB signal-to-noise and -30.0 dB on both the
        // header and payload error measures.
        assertEquals(40.0, tone.getSnrDb(), 0);
        assertEquals(-30.0, tone.getHeaderEvmDb(), 0);
        assertEquals(-30.0, tone.getPayloadEvmDb(), 0);
    }
}
