package com.garmevel.radius;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.garmevel.common.exceptions.InvalidProfileException;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class allows the user of the library to receive audio.
 * Method is used to initialize the process of obtaining that audio.
 * Find the appropriate callback in ReceiverCallback
 */
public class Receiver {
    static {
        // Receiver loads the same library as Radius; loading it again from another class is
        // harmless.
        System.loadLibrary("garmevel-sdk-android");
    }
    /**
     * The Java code in this class never reads or writes this field.
     */
    private long nativeReceiverPtr;
    private String mProfile;
    private ReceiverCallback mCallback;
    /**
     * The callbacks associated with a Receiver.
     */

    public interface ReceiverCallback extends Serializable {
        /**
         * Called when a new tone is received
         *
         * @param receiver The calling receiver
         * @param tone     The Tone containing the data
         **/
        @MainThread
        void onToneReceived(Receiver receiver, Tone tone);
    }

    /**
     * Constructs a Reciever object
     *
     * @throws NullPointerException Either the profile or callback is null.
     * @throws InvalidProfileException The profile is invalid
     */
    public Receiver(@NonNull String profile, @NonNull ReceiverCallback callback) throws InvalidProfileException {
        Objects.requireNonNull(profile);
        Objects.requireNonNull(callback);
        // Profile and callback are stored only after nativeCreate succeeds. On failure the
        // exception is rethrown with only its message.
        try {
            nativeCreate(profile);
            mProfile = profile;
            mCallback = callback;
        } catch (InvalidProfileException e) {
            throw new InvalidProfileException(e.getMessage());
        }
    }

    /**
     * Returns the profile associated with this receiver
     *
     * @return The profile of this receiver, as a string
    */
    public String getProfile() { return mProfile; }

    /**
     * Frees the native state that nativeCreate made, once this receiver is discarded. mProfile is
     * set only when nativeCreate succeeded.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mProfile != null) {
                nativeShutdown();
            }
        } finally {
            super.finalize();
        }
    }

    private native void nativeCreate(String profile) throws InvalidProfileException;
    private native void nativeShutdown();

}
