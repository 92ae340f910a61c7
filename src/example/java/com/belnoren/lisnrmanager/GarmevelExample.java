/*
 * Drives both wrappers end to end under Robolectric: it reads the token and payload from system
 * properties, grants RECORD_AUDIO, starts a receiver and then a transmitter on one shared
 * TestLifecycle and application, transmits once and stops both. Each callback only prints a tagged
 * line, so the output shows which errors or deliveries arrived and in what order.
 */
package com.belnoren.lisnrmanager;

import android.Manifest;
import android.app.Application;

import com.garmevel.radius.TestLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The example: starts a receiver and a transmitter as an app does, sends a payload and stops both,
 * printing each callback. Run by the README's example command; asserts nothing.
 * The host's part: Robolectric's application is the Context, TestLifecycle the Lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class GarmevelExample {

    @Test
    public void run() {
        // Both properties fall back to defaults so the example runs with no arguments; a given
        // payload must be decimal digits, since transmit throws NumberFormatException on anything
        // else.
        String token = System.getProperty("example.token", "demo");
        String payload = System.getProperty("example.payload", "12345");
        Application app = RuntimeEnvironment.getApplication();
        // Granted before either start, because registering a receiver without RECORD_AUDIO throws
        // InsufficientPermissionsException.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestLifecycle lifecycle = new TestLifecycle();

        GarmevelReceiver receiver = new GarmevelReceiver();
        receiver.start(lifecycle, app, token, new GarmevelReceiverCallback() {
            @Override public void onRegisterError(Exception e) { print("receiver onRegisterError: " + e); }
            @Override public void onReceivingError(Exception e) { print("receiver onReceivingError: " + e); }
            @Override public void onToneReceived(String data) { print("receiver onToneReceived: " + data); }
        });

        GarmevelTransmitter transmitter = new GarmevelTransmitter();
        transmitter.start(lifecycle, app, token, new GarmevelTransmitterCallback() {
            @Override public void onRegisterError(Exception e) { print("transmitter onRegisterError: " + e); }
            @Override public void onTransmissionError(Exception e) { print("transmitter onTransmissionError: " + e); }
            @Override public void onTransmitComplete(String data) { print("transmitter onTransmitComplete: " + data); }
            @Override public void onTransmitterEmpty() { print("transmitter onTransmitterEmpty"); }
        });

        try {
            print("transmit(\"" + payload + "\")");
            // Inside try so that a throw, such as a non-digit payload, is printed and both stops
            // still run.
            transmitter.transmit(payload);
        } catch (Exception e) {
            print("transmit threw: " + e);
        }
        transmitter.stop();
        receiver.stop();
        print("stopped");
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
