package com.belnoren.lisnrmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.garmevel.common.exceptions.AuthorizationDeniedException;
import com.garmevel.common.exceptions.InvalidTokenException;
import com.garmevel.radius.TestLifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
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
        transmitter.start(lifecycle, app, "demo", null);
        transmitter.transmit("12345");
    }

    @Test
    public void transmitOfANonDigitPayloadThrowsToTheCaller() {
        GarmevelTransmitter transmitter = new GarmevelTransmitter();
        assertThrows(NumberFormatException.class, () -> transmitter.transmit("12a"));
    }
}
