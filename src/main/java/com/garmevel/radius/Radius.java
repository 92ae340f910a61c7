package com.garmevel.radius;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.garmevel.common.StreamBuilder;
import com.garmevel.common.exceptions.AudioSystemException;
import com.garmevel.common.exceptions.AuthorizationDeniedException;
import com.garmevel.common.exceptions.InvalidArgumentException;
import com.garmevel.common.exceptions.InvalidTokenException;
import com.garmevel.radius.exceptions.RadiusDestroyedException;

import java.util.Objects;

/**
 * This class is the starting point to Radius.
 * Create a Radius object, set the desired Transmit and Receive parameters through the Radius object,
 * and register the Transmit and Receive objects with Radius to initiate listening.
 */
public class Radius implements LifecycleObserver {
    static {
        // Every native method in this class binds to this library, so it must load before any
        // instance exists or any static native call such as profileIsValid runs.
        System.loadLibrary("garmevel-sdk-android");
    }

    /**
     * Profile names to pass to Receiver, Transmitter and profileIsValid.
     */
    public static final String PROFILE_STANDARD2 = "standard2";
    public static final String PROFILE_PKAB2 = "pkab2";
    public static final String PROFILE_COMPRESSION = "compression";

    /**
     * Starts at zero; the Java code in this class never reads or writes it.
     */
    private long nativeRadiusPtr = 0;
    private AudioSystem mAudioSystem;
    /**
     * These counts hold only successful native registrations and decide the audio mode. Every
     * register and unregister path must keep them in step with native results, because a count
     * that is off leaves audio in the wrong mode.
     */
    private int mNumReceiversRegistered = 0;
    private int mNumTransmittersRegistered = 0;
    private Common mCommon;
    private Lifecycle mLifecycle;
    private final Context mContext;
    /**
     * False until nativeCreate returns and false again after onStop; every public instance method
     * checks it before doing anything.
     */
    private boolean mUsable;

    /**
     * Constructs a valid Radius instance
     *
     * @param lifecycle              A valid Lifecycle object
     * @param context                The context used by Radius
     * @param sdkToken               The issued SDK token
     * @param outputStreamParameters The stream parameters to use for transmitting
     * @param inputStreamParameters  The stream parameters to use for receiving
     * @throws InvalidTokenException        SDK token is invalid
     * @throws AuthorizationDeniedException SDK token is valid, but authorization was denied
     * @throws AudioSystemException         An error occurred initializing audio
     * @throws NullPointerException         Any of the arguments is null
     */
    public Radius(@NonNull Lifecycle lifecycle, @NonNull Context context, @NonNull String sdkToken, @NonNull StreamBuilder outputStreamParameters, @NonNull StreamBuilder inputStreamParameters)
            throws InvalidTokenException,
            AuthorizationDeniedException,
            AudioSystemException {
        Objects.requireNonNull(lifecycle);
        Objects.requireNonNull(context);
        Objects.requireNonNull(sdkToken);
        Objects.requireNonNull(outputStreamParameters);
        Objects.requireNonNull(inputStreamParameters);
        mLifecycle = lifecycle;
        mContext = context;
        mCommon = new Common(mContext);
        mAudioSystem = new AudioSystem(mContext, outputStreamParameters.getAudioOutStream());
        try {
            nativeShutdown(); // clears any native state left from before
            mUsable = false;
            // The observer is added before nativeCreate, so if creation throws, the instance is
            // still observed and onStop still shuts down native state.
            mLifecycle.addObserver(this);
            nativeCreate(mCommon, sdkToken, mAudioSystem, outputStreamParameters, inputStreamParameters);
            // Reached only when nativeCreate returns without throwing.
            mUsable = true;
        } catch (InvalidTokenException e) {
            throw new InvalidTokenException(e.getMessage());
        } catch (AuthorizationDeniedException e) {
            throw new AuthorizationDeniedException(e.getMessage());
        } catch (AudioSystemException e) {
            throw new AudioSystemException(e.getMessage());
        }
    }

    /**
     * Constructs a valid Radius instance, using the default/system input and output audio streams
     *
     * @param lifecycle    A valid Lifecycle object
     * @param context      The context used by Radius
     * @param sdkToken     The issued SDK token
     * @throws InvalidTokenException        SDK token is invalid
     * @throws AuthorizationDeniedException SDK token is valid, but authorization was denied
     * @throws AudioSystemException         An error occurred initializing audio
     * @throws NullPointerException         Either the context, sdkToken, or lifecycle is null
     */
    public Radius(@NonNull Lifecycle lifecycle, @NonNull Context context, @NonNull String sdkToken) throws InvalidTokenException, AuthorizationDeniedException, AudioSystemException {
       this(lifecycle,
            context,
            sdkToken,
            new StreamBuilder(context, StreamBuilder.Direction.OUTPUT),
            new StreamBuilder(context, StreamBuilder.Direction.INPUT));
    }

    /**
     * Registers the given Transmitter to begin playback, initiating audio output
     *
     * @param transmitter A valid Transmitter object
     * @throws RadiusDestroyedException The Radius object that this function was called on is unusable because onStop has been called
     * @throws NullPointerException     The transmitter is null
     */
    public void registerTransmitter(@NonNull Transmitter transmitter) throws InvalidArgumentException, RadiusDestroyedException {
        // The null check comes before the usability check, so a null argument throws
        // NullPointerException even after onStop.
        Objects.requireNonNull(transmitter);
        if (!mUsable) {
            throw new RadiusDestroyedException();
        }

        try {
            // Counts and mode change only when native registration returns true; a false return
            // leaves both untouched.
            if (nativeRegisterTransmitter(transmitter)) {
                // The first transmitter saves the current volume before any output mode is set, so
                // the saved level is the one from before output began. The mode is OUTPUT alone,
                // or DUPLEX when receivers are already running.
                if (mNumTransmittersRegistered == 0) {
                    mAudioSystem.setSavedVolume(mAudioSystem.getCurrentVolume());
                    if (mNumReceiversRegistered == 0) {
                        mAudioSystem.setMode(AudioSystem.AudioSystemMode.OUTPUT, false);
                    } else {
                        mAudioSystem.setMode(AudioSystem.AudioSystemMode.DUPLEX, false);
                    }
                } else if (mNumReceiversRegistered != 0) {
                    mAudioSystem.setMode(AudioSystem.AudioSystemMode.DUPLEX, false);
                }
                mNumTransmittersRegistered++;
            }
        } catch (InvalidArgumentException e) {
            throw new InvalidArgumentException(e.getMessage());
        }
    }

    /**
     * Registers the given Receiver to begin processing audio input
     *
     * @param receiver A valid Receiver object
     * @throws RadiusDestroyedException The Radius object that this function was called on is unusable because onStop has been called
     * @throws NullPointerException    The receiver is null
     */
    public void registerReceiver(@NonNull Receiver receiver) throws InvalidArgumentException, RadiusDestroyedException {
        Objects.requireNonNull(receiver);
        if (!mUsable) {
            throw new RadiusDestroyedException();
        }

        try {
            if (nativeRegisterReceiver(receiver)) {
                // The first receiver with no transmitters selects INPUT, and any receiver added
                // while transmitters run selects DUPLEX. Further receivers with no transmitters
                // keep INPUT.
                if (mNumReceiversRegistered == 0 && mNumTransmittersRegistered == 0) {
                    mAudioSystem.setMode(AudioSystem.AudioSystemMode.INPUT, false);
                } else if (mNumTransmittersRegistered != 0) {
                    mAudioSystem.setMode(AudioSystem.AudioSystemMode.DUPLEX, false);
                }
                mNumReceiversRegistered++;
            }
        } catch (InvalidArgumentException e) {
            throw new InvalidArgumentException(e.getMessage());
        }
    }

    /**
     * Unregisters the given Transmitter to halt playback
     *
     * @param transmitter A valid Transmitter object
     * @throws RadiusDestroyedException The Radius object that this function was called on is unusable because onStop has been called
     * @throws NullPointerException     The transmitter is null
     */
    public void unregisterTransmitter(@NonNull Transmitter transmitter) throws InvalidArgumentException, RadiusDestroyedException {
        Objects.requireNonNull(transmitter);
        if (!mUsable) {
            throw new RadiusDestroyedException();
        }
        // With a zero count the native call is skipped, so unregistering when nothing is
        // registered does nothing and cannot drive the count negative.
        if (mNumTransmittersRegistered > 0) {
            try {
                if (nativeUnregisterTransmitter(transmitter)) {
                    mNumTransmittersRegistered--;
                    // The mode changes only when the last transmitter leaves: IDLE if no receivers
                    // remain, otherwise INPUT for them.
                    if (mNumTransmittersRegistered == 0) {
                        if (mNumReceiversRegistered == 0) {
                            mAudioSystem.setMode(AudioSystem.AudioSystemMode.IDLE, false);
                        } else {
                            mAudioSystem.setMode(AudioSystem.AudioSystemMode.INPUT, false);
                        }
                    }
                }
            } catch (InvalidArgumentException e) {
                throw new InvalidArgumentException(e.getMessage());
            }
        }
    }

    /**
     * Unregisters the given Receiver to halt audio listening
     *
     * @param receiver A valid Receiver object
     * @throws RadiusDestroyedException The Radius object that this function was called on is unusable because onStop has been called
     * @throws NullPointerException    The receiver is null
     */
    public void unregisterReceiver(@NonNull Receiver receiver) throws InvalidArgumentException, RadiusDestroyedException {
        Objects.requireNonNull(receiver);
        if (!mUsable) {
            throw new RadiusDestroyedException();
        }
        if (mNumReceiversRegistered > 0) {
            try {
                if (nativeUnregisterReceiver(receiver)) {
                    mNumReceiversRegistered--;
                    // The mode changes only when the last receiver leaves: IDLE if no transmitters
                    // remain, otherwise OUTPUT for them.
                    if (mNumReceiversRegistered == 0) {
                        if (mNumTransmittersRegistered == 0) {
                            mAudioSystem.setMode(AudioSystem.AudioSystemMode.IDLE, false);
                        } else {
                            mAudioSystem.setMode(AudioSystem.AudioSystemMode.OUTPUT, false);
                        }
                    }
                }
            } catch (InvalidArgumentException e) {
                throw new InvalidArgumentException(e.getMessage());
            }
        }
    }

    /**
     * Unregisters all Transmitters and Receivers
     *
     * @throws RadiusDestroyedException The Radius object that this function was called on is unusable because onStop has been called
     */
    public void unregisterAll() throws RadiusDestroyedException {
        if (!mUsable) {
            throw new RadiusDestroyedException();
        }
        // Both counts are reset and the mode is forced to IDLE no matter how many objects were
        // registered.
        nativeUnregisterAll();
        mNumReceiversRegistered = 0;
        mNumTransmittersRegistered = 0;
        mAudioSystem.setMode(AudioSystem.AudioSystemMode.IDLE, false);
    }

    /**
     * Queries to check if the specified profile is installed into Radius and ready to use
     *
     * @param profile The profile of interest
     * @throws NullPointerException The profile is null
     * @return true if bundle for profile is installed
     */
    static boolean profileIsValid(@NonNull String profile) {
        // Package-private; Tone.setProfile relies on this to validate profile names.
        Objects.requireNonNull(profile);
        return nativeProfileIsValid(profile);
    }

    /**
     * Returns the version number of Radius
     *
     * @return the version string for Radius (of the form 'major.minor.patch')
     */
    public static String getVersion() {
        // The version is a fixed Java string and is not queried from the native library.
        return "1.1.0";
    }

    /**
     * ON_STOP shuts down native state and leaves this instance permanently unusable. Nothing sets
     * mUsable back to true, so later calls throw RadiusDestroyedException and a new Radius must be
     * constructed; this one stops observing the Lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() throws Throwable {
        nativeShutdown();
        mUsable = false;
        mLifecycle.removeObserver(this);
    }

    /**
     * The stream parameters are passed as the StreamBuilder objects themselves.
     */
    private native void nativeCreate(Object common, String sdkToken, Object audioSystem, Object audioOutStream, Object audioInStream) throws InvalidTokenException, AuthorizationDeniedException, AudioSystemException;
    private native void nativeShutdown();
    private native boolean nativeRegisterReceiver(Object receiver) throws InvalidArgumentException;
    private native boolean nativeRegisterTransmitter(Object transmitter) throws InvalidArgumentException;
    private native boolean nativeUnregisterReceiver(Object receiver) throws InvalidArgumentException;
    private native boolean nativeUnregisterTransmitter(Object transmitter) throws InvalidArgumentException;
    private native void nativeUnregisterAll();
    private static native boolean nativeProfileIsValid(String name);
}
