package com.garmevel.radius;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.garmevel.common.exceptions.InvalidProfileException;
import com.garmevel.common.exceptions.InvalidTonePayloadException;
import com.garmevel.radius.exceptions.BeaconNotPermittedException;
import com.garmevel.radius.exceptions.TransmitterNotRegisteredException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * This class allows the user of the library to transmit data to Receivers.
 * Method is used to initialize the process of sending that data.
 * Find the appropriate callback in TransmitterCallback
 */
public class Transmitter {
    static {
        // Loads the same library as Radius so the native methods below can bind.
        System.loadLibrary("garmevel-sdk-android");
    }
    /**
     * Starts at zero; the Java code in this class never reads or writes it.
     */
    private long nativeTransmitterPtr = 0;
    private String mProfile;
    private TransmitterCallback mCallback;
    /**
     * The callbacks associated with a Transmitter.
     */
    public interface TransmitterCallback extends Serializable {
        /**
         * Called when the transmitter has completed queued Tone
         *
         * @param t    The calling Transmitter
         * @param tone The Tone containing the data
         */
        @MainThread
        void onTransmitComplete(Transmitter t, Tone tone);

        @MainThread
        void onTransmitterEmpty(Transmitter t);
    }

    /**
     * Constructs a Transmitter object
     *
     * @throws NullPointerException Either the profile or callback is null.
     * @throws InvalidProfileException The profile is invalid
     */
    public Transmitter(@NonNull String profile, @NonNull TransmitterCallback callback) throws InvalidProfileException {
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
     * Queues a Tone to the transmitter
     *
     * @throws NullPointerException The passed in data is null
     * @throws TransmitterNotRegisteredException The transmitter is not registered
     * @throws InvalidTonePayloadException The Tone provided contained a payload that was not the
     *                                     correct size
     */
    public void transmit(@NonNull Tone tone) throws InvalidTonePayloadException, TransmitterNotRegisteredException {
        Objects.requireNonNull(tone);
        try {
            // A fresh Tone is built from the caller's data, so the caller's profile and metrics
            // are ignored and this transmitter's profile is applied. The byte array is shared, not
            // copied.
            Tone nTone = new Tone(tone.getData());
            nTone.setProfile(mProfile);
            nativeTransmit(nTone);
        } catch (InvalidProfileException e) {
            throw new TransmitterNotRegisteredException(e.getMessage());
        } catch (InvalidTonePayloadException e) {
            throw new InvalidTonePayloadException(e.getMessage());
        } catch (TransmitterNotRegisteredException e) {
            throw new TransmitterNotRegisteredException(e.getMessage());
        }
    }

    /**
     * Queues multiple to the transmitter
     *
     * @throws NullPointerException The passed in data is null
     * @throws TransmitterNotRegisteredException The transmitter is not registered
     * @throws InvalidTonePayloadException The Tone provided contained a payload that was not the
     *                                     correct size
     */
    public void transmit(@NonNull ArrayList<Tone> tones) throws InvalidTonePayloadException, TransmitterNotRegisteredException {
        Objects.requireNonNull(tones);
        try {
            // Every tone is rebuilt before the single native call, so a null element throws
            // NullPointerException from getData before anything is queued. An empty list still
            // reaches native code.
            ArrayList<Tone> nTones = new ArrayList<>();
            for (Tone tone : tones) {
                Tone nTone = new Tone(tone.getData());
                nTone.setProfile(mProfile);
                nTones.add(nTone);
            }
            nativeTransmitMultiple(nTones);
        } catch (InvalidProfileException e) {
            e.printStackTrace();
        } catch (InvalidTonePayloadException e) {
            throw new InvalidTonePayloadException(e.getMessage());
        } catch (TransmitterNotRegisteredException e) {
            throw new TransmitterNotRegisteredException(e.getMessage());
        }
    }

    /**
     * Queues a beacon Tone to the transmitter.
     *
     * @throws NullPointerException The passed in data or data array is null
     * @throws TransmitterNotRegisteredException The transmitter is not registered
     * @throws InvalidTonePayloadException The Tone(s) provided contained a payload that was not the
     *                                     correct size
     * @throws BeaconNotPermittedException The profile being used to transmit this tone is not
     *                                     allowed to be transmitted as a beacon
     */
    public void beacon(@NonNull Tone tone) throws InvalidTonePayloadException, TransmitterNotRegisteredException, BeaconNotPermittedException {
        Objects.requireNonNull(tone);
        try {
            // As in transmit, only the caller's data is kept, and this transmitter's profile
            // replaces any profile the tone had.
            Tone nTone = new Tone(tone.getData());
            nTone.setProfile(mProfile);
            nativeBeacon(nTone);
        } catch (InvalidProfileException e) {
            e.printStackTrace();
        } catch (InvalidTonePayloadException e) {
            throw new InvalidTonePayloadException(e.getMessage());
        } catch (TransmitterNotRegisteredException e) {
            throw new TransmitterNotRegisteredException(e.getMessage());
        } catch (BeaconNotPermittedException e) {
            throw new BeaconNotPermittedException(e.getMessage());
        }
    }

    /**
     * Clears the tones queue.
     *
     * @throws TransmitterNotRegisteredException The transmitter is not registered
     */
    public void clear() throws TransmitterNotRegisteredException {
        try {
            nativeClear();
        } catch (TransmitterNotRegisteredException e) {
            throw new TransmitterNotRegisteredException(e.getMessage());
        }
    }

    /**
     * Returns the profile associated with the Transmitter.
     */
    public String getProfile() { return mProfile; }

    private boolean tonePayloadIsValid(Tone tone) {
        boolean isValid = true;
        if (tone.getData().length > getMaxPayloadSizeBytes()) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Returns the maximum payload size in bytes for the Transmitter's profile.
     */
    public int getMaxPayloadSizeBytes() {
        // Uses the profile fixed at construction, so the limit never changes for this transmitter.
        return Common.getMaxPayloadSizeBytes(mProfile);
    }

    /**
     * Checks if the transmit tone queue is empty.
     *
     * @return true if the queue is empty (i.e. all messages have been played), false otherwise
     * @throws TransmitterNotRegisteredException The transmitter is not registered
     */
    public boolean isEmpty() throws TransmitterNotRegisteredException {
        try {
            return nativeIsEmpty();
        } catch (TransmitterNotRegisteredException e) {
            throw new TransmitterNotRegisteredException(e.getMessage());
        }
    }

    /**
     * Frees the native state that nativeCreate made, once this transmitter is discarded. mProfile
     * is set only when nativeCreate succeeded.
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
    private native void nativeTransmit(Tone tone) throws InvalidTonePayloadException, TransmitterNotRegisteredException;
    private native void nativeTransmitMultiple(ArrayList<Tone> tones) throws InvalidTonePayloadException, TransmitterNotRegisteredException;
    private native void nativeBeacon(Tone tone) throws InvalidTonePayloadException, TransmitterNotRegisteredException, BeaconNotPermittedException;
    private native void nativeClear() throws TransmitterNotRegisteredException;
    private native boolean nativeIsEmpty() throws TransmitterNotRegisteredException;
}
