/*
 * Holds the output stream at a chosen broadcast volume while the native audio core is
 * transmitting, and puts back a saved volume when it stops. sendStatusBroadcast receives the
 * core's mode as an ordinal: entering OUTPUT or DUPLEX starts a background HandlerThread whose
 * runnable reapplies the broadcast volume every 250 ms, and IDLE, INPUT or DISABLED stops that
 * thread and sets the volume stored by setSavedVolume. mVolumeCheckLock guards the handler and
 * thread shared by the status calls and the polling runnable. Setting and reading the core's mode
 * go through native methods.
 */
package com.garmevel.radius;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.Serializable;
import java.util.Objects;

class AudioSystem
{
    enum AudioSystemMode {
        IDLE,
        INPUT,
        OUTPUT,
        DUPLEX,
        DISABLED
    }

    /**
     * Value of mLastAudioErr whenever no error is pending; every status update resets it to this.
     */
    private static final String AUDIO_ERROR_NONE = "None";

    private AudioSystemMode mMode;
    private String mLastAudioErr;
    private AudioSystemCallbacks mCallbacks = null;
    /**
     * Target level on mOutAudioStream's index scale, starting at getMaxVolume() and reapplied by
     * the polling runnable.
     */
    private int mBroadcastVolume;
    private final Context mContext;
    /**
     * Level set back when output stops; holds 0 until setSavedVolume is called.
     */
    private int mVolumePriorToModulation;
    private int mOutAudioStream = AudioManager.STREAM_MUSIC;

    // Frequency to check volume when broadcasting:
    private static final int VOLUME_CHECK_INTERVAL_MS = 250;
    /**
     * Guards mVolumeCheckHandler and mVolumeCheckHandlerThread, which are created and torn down
     * together in sendStatusBroadcast and read by the runnable.
     */
    private final Object mVolumeCheckLock = new Object();
    private Handler mVolumeCheckHandler;
    private HandlerThread mVolumeCheckHandlerThread;

    /**
     * mOutAudioStream is assigned before getMaxVolume runs because that method queries the maximum
     * of this stream.
     */
    AudioSystem(Context context, int audioOutStream)
    {
        mOutAudioStream = audioOutStream;
        mContext = context;
        mMode = AudioSystemMode.IDLE;
        mLastAudioErr = AUDIO_ERROR_NONE;
        mBroadcastVolume = getMaxVolume();
    }
    /**
     * Writes only when the stream differs from the target, so a volume change made during a
     * broadcast is undone at the next poll without redundant writes.
     */
    private void setBroadcastVolume()
    {
        if (mBroadcastVolume != getCurrentVolume())
        {
            setVolume(mBroadcastVolume);
        }
    }

    /**
     * Flags 0 means the change shows no volume UI and plays no sound; nothing happens if the audio
     * service is missing.
     */
    void setVolume(int volume)
    {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null)
        {
            audioManager.setStreamVolume(mOutAudioStream, volume, 0);
        }
    }

    int getCurrentVolume()
    {
        AudioManager audioManager = (AudioManager) Objects.requireNonNull(mContext.getSystemService(Context.AUDIO_SERVICE));
        return audioManager.getStreamVolume(mOutAudioStream);
    }

    /**
     * Caps the default at three quarters of the stream maximum on models whose name contains the
     * checked string, truncating: a maximum of 15 gives (int) 11.25 = 11. Other models use the
     * full maximum.
     */
    private int getMaxVolume()
    {
        if (android.os.Build.MODEL.contains("Pixel 3 XL")) {
            // Enforce 75% max volume if we're using a Pixel 3 XL.
            AudioManager audioManager = (AudioManager) Objects.requireNonNull(mContext.getSystemService(Context.AUDIO_SERVICE));
            return (int) (audioManager.getStreamMaxVolume(mOutAudioStream) * .75);
        }

        AudioManager audioManager = (AudioManager) Objects.requireNonNull(mContext.getSystemService(Context.AUDIO_SERVICE));
        return audioManager.getStreamMaxVolume(mOutAudioStream);
    }

    // If the volume supplied exceeds the max volume, set it to the max volume instead.
    void setBroadcastVolume(int volume)
    {
        // Volumes above the stream maximum are clamped to it, so 20 with a maximum of 15 stores
        // 15; values at or below it are stored as given. This clamp uses the full maximum, not the
        // reduced one from getMaxVolume. Without an audio service the old target stays.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null)
        {
            if(volume > audioManager.getStreamMaxVolume(mOutAudioStream))
            {
                mBroadcastVolume = audioManager.getStreamMaxVolume(mOutAudioStream);
            }
            else
            {
                mBroadcastVolume = volume;
            }
        }
    }

    int getBroadcastVolume()
    {
        return mBroadcastVolume;
    }

    void setSavedVolume(int volume)
    {
        mVolumePriorToModulation = volume;
    }

    /**
     * coreMode must be a valid AudioSystemMode ordinal, or the values() lookup throws.
     */
    void sendStatusBroadcast(int coreMode)
    {
        AudioSystemMode currentMode = AudioSystemMode.values()[coreMode];
        switch(currentMode) {
            case IDLE:
            case INPUT:
            case DISABLED:
                synchronized (mVolumeCheckLock) {

                    // Restores the saved volume only if polling was running, so repeated IDLE,
                    // INPUT or DISABLED reports do nothing.
                    if(mVolumeCheckHandler != null) {
                        // Removing the pending poll and nulling the handler under the lock stops a
                        // poll that is already running from rescheduling itself.
                        mVolumeCheckHandler.removeCallbacks(mVolumeCheckRunnable);
                        mVolumeCheckHandler = null;
                        mVolumeCheckHandlerThread.quitSafely();
                        mVolumeCheckHandlerThread = null;
                        setVolume(mVolumePriorToModulation);
                    }

                    break;
                }
            case OUTPUT:
            case DUPLEX:
                synchronized (mVolumeCheckLock) {
                    // Only the first OUTPUT or DUPLEX report starts a thread; repeated reports, or
                    // switching between the two, keep the existing one.
                    if(mVolumeCheckHandler  == null) {
                        mVolumeCheckHandlerThread = new HandlerThread("VolumeAdjust");
                        mVolumeCheckHandlerThread.start();
                        mVolumeCheckHandler = new Handler(mVolumeCheckHandlerThread.getLooper());
                        mVolumeCheckHandler.post(mVolumeCheckRunnable);
                    }

                    break;
                }
        }
        // Recorded for the polling runnable, which applies the broadcast volume only while this is
        // OUTPUT or DUPLEX.
        mMode = currentMode;
        mLastAudioErr = AUDIO_ERROR_NONE;
    }

    interface AudioSystemCallbacks extends Serializable {
        void onQueueBroadcastComplete();
        void onToneBroadcastComplete(GarmevelTone tone);
    }

    private void broadcastError(String  error)
    {
        mLastAudioErr = error;
    }

    private void sendQueueBroadcastComplete()
    {
        if (mCallbacks != null)
        {
            mCallbacks.onQueueBroadcastComplete();
        }
    }
    private void sendBroadcastComplete(GarmevelTone tone)
    {
        if (mCallbacks != null)
        {
            mCallbacks.onToneBroadcastComplete(tone);
        }
    }

    boolean hasMicrophonePermission()
    {
        String permission = "android.permission.RECORD_AUDIO";
        int res = mContext.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Passes the mode as its ordinal, hands bgOperation to the native restart argument, and
     * returns the native int result unchanged.
     */
    int setMode(AudioSystemMode mode, boolean bgOperation) {
        return nativeSetMode(mode.ordinal(), bgOperation);
    }

    /**
     * The native result is used as an AudioSystemMode ordinal, so it must lie within the enum's
     * range.
     */
    AudioSystemMode getMode() {
        return AudioSystemMode.values()[nativeGetMode()];
    }

    /**
     * Runs on the VolumeAdjust thread: reapplies the broadcast volume while output is active, then
     * reposts itself every VOLUME_CHECK_INTERVAL_MS as long as the handler has not been cleared.
     */
    private Runnable mVolumeCheckRunnable = new Runnable() {
        @Override
        public void run() {

            synchronized (mVolumeCheckLock) {
                if (mMode == AudioSystemMode.OUTPUT || mMode == AudioSystemMode.DUPLEX) {
                    setBroadcastVolume();
                }

                if(mVolumeCheckHandler != null) {
                    mVolumeCheckHandler.postDelayed(mVolumeCheckRunnable, VOLUME_CHECK_INTERVAL_MS);
                }
            }
        }
    };

    private native int nativeSetMode(int mode, boolean restart);
    private native int nativeGetMode();

    /**
     * Rejects null; the registered object replaces any earlier one and receives the completion
     * events.
     */
    void registerAudioSystemCallbacks(AudioSystemCallbacks callbacks) {
        Objects.requireNonNull(callbacks);
        mCallbacks = callbacks;
    }
}
