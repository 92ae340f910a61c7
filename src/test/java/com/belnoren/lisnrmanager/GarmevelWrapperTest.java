/*
 * Tests GarmevelTransmitter and GarmevelReceiver against the SDK classes on Robolectric, with one
 * Recorder taking every callback as a tagged event plus any exception. The token check refuses
 * both tokens used here, so tests that need a working link plant a Radius from
 * TestLifecycle.licensedRadius into the wrapper's mRadius field before start, while the others
 * observe the refusal itself. setUp gives each test a fresh permission grant, lifecycle and
 * recorder.
 */
package com.belnoren.lisnrmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.garmevel.common.exceptions.AuthorizationDeniedException;
import com.garmevel.common.exceptions.InvalidTokenException;
import com.garmevel.radius.Radius;
import com.garmevel.radius.Receiver;
import com.garmevel.radius.TestLifecycle;
import com.garmevel.radius.Tone;
import com.garmevel.radius.Transmitter;
import com.garmevel.radius.exceptions.TransmitterNotRegisteredException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GarmevelWrapperTest {

    /** Writes down each callback as the app would see it. */
    static class Recorder implements GarmevelTransmitterCallback, GarmevelReceiverCallback {
        final List<String> events = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();

        @Override public void onRegisterError(Exception e) { errors.add(e); events.add("registerError"); }
        @Override public void onTransmissionError(Exception e) { errors.add(e); events.add("transmissionError"); }
        @Override public void onReceivingError(Exception e) { errors.add(e); events.add("receivingError"); }
        @Override public void onTransmitComplete(String data) { events.add("complete " + data); }
        @Override public void onTransmitterEmpty() { events.add("empty"); }
        @Override public void onToneReceived(String data) { events.add("received " + data); }
    }

    private Application app;
    private TestLifecycle lifecycle;
    private Recorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        lifecycle = new TestLifecycle();
        recorder = new Recorder();
    }

    @Test
    public void startReportsTheTokenRefusal() {
        // The order of these starts fixes the indexes below: the two "demo" starts give
        // AuthorizationDeniedException at 0 and 1, the two empty-token starts
        // InvalidTokenException at 2 and 3.
        new GarmevelTransmitter().start(lifecycle, app, "demo", recorder);
        new GarmevelReceiver().start(lifecycle, app, "demo", recorder);
        new GarmevelTransmitter().start(lifecycle, app, "", recorder);
        new GarmevelReceiver().start(lifecycle, app, "", recorder);

        assertEquals(4, recorder.errors.size());
        assertTrue(recorder.errors.get(0) instanceof AuthorizationDeniedException);
        assertTrue(recorder.errors.get(1) instanceof AuthorizationDeniedException);
        assertTrue(recorder.errors.get(2) instanceof InvalidTokenException);
        assertTrue(recorder.errors.get(3) instanceof InvalidTokenException);
    }

    @Test
    public void transmitterWithoutCallbackDropsTheRefusalAndSendsNothing() throws Exception {
        GarmevelTransmitter transmitter = new GarmevelTransmitter();
        // With a null callback the refused start must not throw, and the transmit after it must
        // not throw either; the test passes as long as both calls return.
        transmitter.start(lifecycle, app, "demo", null);
        transmitter.transmit("12345");
    }

    @Test
    public void transmitOfANonDigitPayloadThrowsToTheCaller() {
        GarmevelTransmitter transmitter = new GarmevelTransmitter();
        // The NumberFormatException reaches the caller even on a wrapper that was never started.
        assertThrows(NumberFormatException.class, () -> transmitter.transmit("12a"));
    }

    /** Behind the check: puts a usable Radius into each wrapper before its start. */
    private GarmevelReceiver receiverBehindTheCheck(Radius radius) {
        GarmevelReceiver receiver = new GarmevelReceiver();
        // Setting mRadius before start makes the start use this licensed Radius instead of
        // building its own, which would be refused as in startReportsTheTokenRefusal.
        ReflectionHelpers.setField(receiver, "mRadius", radius);
        receiver.start(lifecycle, app, "demo", recorder);
        return receiver;
    }

    private GarmevelTransmitter transmitterBehindTheCheck(Radius radius) {
        GarmevelTransmitter transmitter = new GarmevelTransmitter();
        ReflectionHelpers.setField(transmitter, "mRadius", radius);
        transmitter.start(lifecycle, app, "demo", recorder);
        return transmitter;
    }

    @Test
    public void aTransmittedPayloadIsCompletedAndHeardInBothForms() throws Exception {
        Radius rxRadius = lifecycle.licensedRadius(app);
        Radius txRadius = lifecycle.licensedRadius(app);
        GarmevelReceiver receiver = receiverBehindTheCheck(rxRadius);
        GarmevelTransmitter transmitter = transmitterBehindTheCheck(txRadius);

        // All events for the first payload come before those of the second: the receiver's two
        // forms, then complete, then empty. The second form is the packed digit bytes read as
        // characters.
        transmitter.transmit("12345");
        transmitter.transmit("987654");

        assertEquals(Arrays.asList(
                "received 12345", "received \uFFFD#E", "complete 12345", "empty",
                "received 987654", "received \uFFFDvT", "complete 987654", "empty"), recorder.events);
        transmitter.stop();
        receiver.stop();
    }

    @Test
    public void stopUnregistersAndTheNextStartBuildsFreshInstances() throws Exception {
        GarmevelTransmitter transmitter = transmitterBehindTheCheck(lifecycle.licensedRadius(app));
        // Kept so the old SDK Transmitter can be checked after stop and compared with the one the
        // next start builds.
        Transmitter sdkTransmitter = ReflectionHelpers.getField(transmitter, "mTransmitter");
        assertTrue(sdkTransmitter.isEmpty());

        transmitter.stop();
        // After stop, transmit neither throws nor reports anything, and the old SDK Transmitter
        // throws because stop unregistered it.
        transmitter.transmit("12");
        assertTrue(recorder.events.isEmpty());
        assertThrows(TransmitterNotRegisteredException.class, sdkTransmitter::isEmpty);

        // A fresh start builds a fresh Radius, which the stand-in refuses.
        transmitter.start(lifecycle, app, "demo", recorder);
        // Index 0 works because the stop-and-transmit above left the recorder empty.
        assertTrue(recorder.errors.get(0) instanceof AuthorizationDeniedException);
        transmitter.stop();

        // With a fresh Radius behind the check, a fresh Transmitter registers and sends.
        ReflectionHelpers.setField(transmitter, "mRadius", lifecycle.licensedRadius(app));
        transmitter.start(lifecycle, app, "demo", recorder);
        transmitter.transmit("12");
        assertNotSame(sdkTransmitter, ReflectionHelpers.getField(transmitter, "mTransmitter"));
        // The refusal's registerError comes first, then only the successful send, which uses a new
        // SDK Transmitter.
        assertEquals(Arrays.asList("registerError", "complete 12", "empty"), recorder.events);
        transmitter.stop();

        // stop after ON_STOP destroyed the Radius does not throw.
        GarmevelReceiver receiver = receiverBehindTheCheck(lifecycle.licensedRadius(app));
        // ON_STOP destroys the receiver's Radius first, so the wrapper's stop meets a destroyed
        // Radius and must still return normally.
        lifecycle.stop();
        receiver.stop();
    }

    @Test
    public void aFormThatFailsToDecodeGoesToOnReceivingError() throws Exception {
        // Calls the receiver's callback class directly with an empty tone: the digits-only form
        // comes out empty and is delivered, then the other form fails and becomes
        // onReceivingError.
        GarmevelReceiver.RxCallback callback = new GarmevelReceiver.RxCallback(recorder);

        callback.onToneReceived(new Receiver(Radius.PROFILE_STANDARD2, callback), new Tone(new byte[0]));

        assertEquals(Arrays.asList("received ", "receivingError"), recorder.events);
    }
}
