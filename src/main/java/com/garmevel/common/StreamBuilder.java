/*
 * Collects the settings for opening one audio stream, input or output, and fills them with
 * defaults chosen from the running device when it is constructed. The constructor reads the API
 * level, the low-latency feature flag, the device model, the attached audio devices and
 * AudioManager properties, and afterwards most settings can be overridden through setters. Each
 * enum-backed setting is held as its ordinal int and turned back into the enum by its getter. The
 * direction is fixed at construction and decides whether setNumInputChannels and setAudioOutStream
 * change anything beyond the stored value.
 */
package com.garmevel.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.Objects;

public class StreamBuilder
{
    /**
     * Fields backed by an enum in this class store its ordinal, and the getters map them back with
     * values()[ordinal]; mDeviceID, mChannelCount, mSamplingRate, mAudioOutStream and
     * mFramesPerBuffer hold raw platform numbers instead.
     */
    private int mAudioApi;
    private int mSharingMode;
    private int mPerformanceMode;
    private int mContentType;
    private int mUsage;
    private int mInputPreset;
    private int mDeviceID;
    private int mChannelCount;
    private int mSamplingRate;
    private int mDirection;
    /**
     * AudioManager stream type used to query the native output sample rate; STREAM_MUSIC unless
     * setAudioOutStream changes it.
     */
    private int mAudioOutStream = AudioManager.STREAM_MUSIC;
    private int mFramesPerBuffer;

    /**
     * Reaches the audio service and package manager for the device queries made in the constructor
     * and helpers.
     */
    private final Context mContext;

    private static final String SAMSUNG = "samsung";
    private static final String SAMSUNG_GALAXY_S8 = "SM-G950";
    private static final String SAMSUNG_GALAXY_S8PLUS = "SM-G955";
    private static final String SAMSUNG_GALAXY_S9 = "SM-G960";
    private static final String SAMSUNG_GALAXY_S9PLUS = "SM-G965";
    private static final int SAMSUNG_GALAXY_S8_MIC_ID = 6;
    private static final int SAMSUNG_GALAXY_S9_MIC_ID = 10;

    public enum Direction
    {
        OUTPUT,
        INPUT
    }

    /**
     * Throws NullPointerException for a null context or direction before any state is set.
     * mAudioOutStream already holds its initial value when the output sample rate is read at the
     * end, which is why that rate follows STREAM_MUSIC by default.
     */
    public StreamBuilder(Context context, Direction direction)
    {
        Objects.requireNonNull(context);
        Objects.requireNonNull(direction);

        mContext = context;
        mDirection = direction.ordinal();

        // API 26 always uses OpenSL ES; everything else defaults to AAudio.
        if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        {
            mAudioApi = AudioApi.OPENSLES.ordinal();
        }
        else
        {
            mAudioApi = AudioApi.AAUDIO.ordinal();
        }

        // Low latency is requested only when the package manager reports
        // FEATURE_AUDIO_LOW_LATENCY; otherwise no performance mode is requested.
        if (useLowLatency())
        {
            mPerformanceMode = PerformanceMode.LOW_LATENCY.ordinal();
        }
        else
        {
            mPerformanceMode = PerformanceMode.NONE.ordinal();
        }

        if (direction == Direction.INPUT)
        {
            // Input picks a built-in mic matching the model prefix rules and output the first
            // built-in speaker; either falls back to 0 when nothing matches.
            mDeviceID = getTargetInputDeviceId();
        } else
        {
            mDeviceID = getTargetOutputDeviceId();
        }

        mContentType = ContentType.MUSIC.ordinal();

        // CAMCORDER is chosen only when all three hold: input direction, a Build.MODEL containing
        // one of the two checked prefixes, and API 28 or higher; every other combination gets
        // UNPROCESSED.
        if (direction == Direction.INPUT && isKnownDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mInputPreset = InputPreset.CAMCORDER.ordinal();
        }
        else
        {
            mInputPreset = InputPreset.UNPROCESSED.ordinal();
        }

        mSharingMode = SharingMode.EXCLUSIVE.ordinal();

        mUsage = Usage.MEDIA.ordinal();

        if (direction == Direction.INPUT)
        {
            mChannelCount = getTargetNumInputChannels();
        }
        else
        {
            mChannelCount = 1; // All of the playback stream builders will use mono.
        }

        // A missing audio service throws here. The frames-per-buffer property arrives as a string
        // and is parsed to an int; it is read for both directions but only influences the input
        // sample rate below.
        AudioManager audioManager = (AudioManager) Objects.requireNonNull(mContext.getSystemService(Context.AUDIO_SERVICE));
        mFramesPerBuffer = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        if(direction == Direction.OUTPUT)
        {
            // Output uses the platform's native rate for the current stream type, so it follows
            // mAudioOutStream.
            mSamplingRate = AudioTrack.getNativeOutputSampleRate(mAudioOutStream);
        }
        else
        {
            // Input does not query the hardware: any positive frames-per-buffer value gives 48000
            // Hz, and zero or a negative value gives 44100 Hz; for example a reported buffer of
            // 192 frames yields 48000.
            mSamplingRate = (mFramesPerBuffer > 0) ? 48000 : 44100;
        }
    }

    public Direction getDirection()
    {
        // The stored value always comes from a Direction passed to the constructor, so the index
        // is in range.
        return Direction.values()[mDirection];
    }

    public int getChannelCount()
    {
        return mChannelCount;
    }

    public enum AudioApi
    {
        UNSPECIFIED,
        OPENSLES,
        AAUDIO
    }

    /**
     * On API 26 the argument is ignored and OPENSLES is forced, matching the constructor default;
     * elsewhere any value, including UNSPECIFIED, is stored as given.
     */
    public void setAudioApi(AudioApi audioApi)
    {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        {
            mAudioApi = AudioApi.OPENSLES.ordinal();
        }
        else
        {
            mAudioApi = audioApi.ordinal();
        }
    }

    public AudioApi getAudioApi()
    {
        return AudioApi.values()[mAudioApi];
    }

    public enum SharingMode
    {
        EXCLUSIVE,
        SHARED
    }

    public void setSharingMode(SharingMode mode)
    {
        mSharingMode = mode.ordinal();
    }

    public SharingMode getSharingMode()
    {
        return SharingMode.values()[mSharingMode];
    }

    public enum PerformanceMode
    {
        NONE,
        POWER_SAVING,
        LOW_LATENCY
    }

    public void setPerformanceMode(PerformanceMode mode)
    {
        mPerformanceMode = mode.ordinal();
    }

    public PerformanceMode getPerformanceMode()
    {
        return PerformanceMode.values()[mPerformanceMode];
    }

    public enum Usage
    {
        MEDIA,
        VOICE_COMMUNICATION,
        VOICE_COMMUNICATION_SIGNALLING,
        ALARM,
        NOTIFICATION,
        NOTIFICATION_RINGTONE,
        NOTIFICATION_EVENT,
        ASSISTENCE_ACCESSIBILITY,
        ASSISTENCE_NAVIGATION_GUIDANCE,
        ASSISTANCE_SONIFICATION,
        GAME,
        ASSISTANT
    }

    public void setUsage(Usage usage)
    {
        mUsage = usage.ordinal();
    }

    public Usage getUsage()
    {
        return Usage.values()[mUsage];
    }

    public enum ContentType
    {
        SPEECH,
        MUSIC,
        MOVIE,
        SONIFICATION
    }

    public void setContentType(ContentType type)
    {
        mContentType = type.ordinal();
    }

    public ContentType getContentType()
    {
        return ContentType.values()[mContentType];
    }

    public enum InputPreset
    {
        GENERIC,
        CAMCORDER,
        VOICE_RECOGNITION,
        VOICE_COMMUNICATION,
        UNPROCESSED,
        VOICE_PERFORMANCE
    }

    public void setInputPreset(InputPreset preset)
    {
        mInputPreset = preset.ordinal();
    }

    public InputPreset getInputPreset()
    {
        return InputPreset.values()[mInputPreset];
    }

    public int getDeviceID()
    {
        return mDeviceID;
    }

    public void setDeviceID(int deviceID)
    {
        mDeviceID = deviceID;
    }

    /**
     * Ignored for an output builder and for counts below 1, so an output stream stays mono and an
     * input never gets zero or negative channels.
     */
    public void setNumInputChannels(int channelCount)
    {
        if (mDirection == Direction.INPUT.ordinal() && channelCount >= 1)
        {
            mChannelCount = channelCount;
        }
    }

    /**
     * The stream type is stored for both directions, but only an output builder recomputes
     * mSamplingRate from it; an input builder keeps its frames-per-buffer based rate.
     */
    public void setAudioOutStream(int audioManagerStream)
    {
        mAudioOutStream = audioManagerStream;
        if (mDirection == Direction.OUTPUT.ordinal())
        {
            mSamplingRate = AudioTrack.getNativeOutputSampleRate(mAudioOutStream);
        }
    }

    public int getAudioOutStream()
    {
        return mAudioOutStream;
    }

    /**
     * Defaults to mono. Stereo is returned only on API 28 or higher, for the first built-in mic
     * whose product name passes the prefix rules, and only if that mic lists 2 among its channel
     * counts; below API 23 or without an audio service the device list is empty and the result
     * stays 1.
     */
    private int getTargetNumInputChannels()
    {
        int numChannels = 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            AudioDeviceInfo deviceInfos[] = new AudioDeviceInfo[0];

            if (audioMgr != null)
            {
                deviceInfos = audioMgr.getDevices(AudioManager.GET_DEVICES_INPUTS);
            }

            for (AudioDeviceInfo deviceInfo : deviceInfos)
            {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    {
                        // Stereo input is only considered for the built-in microphone of known models.
                        if (deviceInfo.getProductName().toString().contains(SAMSUNG_GALAXY_S8) ||
                                ((deviceInfo.getProductName().toString().contains(SAMSUNG_GALAXY_S9)) &&
                                (deviceInfo.getId() == SAMSUNG_GALAXY_S9_MIC_ID)))
                        {
                            int[] channelCounts = deviceInfo.getChannelCounts();
                            for (int channelCount : channelCounts)
                            {
                                if (channelCount == 2)
                                {
                                    numChannels = 2;
                                    break;
                                }
                            }
                            // The search ends at the first matching mic even when it has no stereo
                            // entry, so a later mic is never tried.
                            break;
                        }
                    }
                }
            }
        }

        return numChannels;
    }

    /**
     * Returns the id of the first built-in mic passing the same prefix test as the channel lookup,
     * but without the API 28 limit; 0 is returned when nothing matches, below API 23, or without
     * an audio service.
     */
    private int getTargetInputDeviceId()
    {
        int deviceID = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            AudioDeviceInfo deviceInfos[] = new AudioDeviceInfo[0];

            if (audioMgr != null)
            {
                deviceInfos = audioMgr.getDevices(AudioManager.GET_DEVICES_INPUTS);
            }

            for (AudioDeviceInfo deviceInfo : deviceInfos)
            {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC)
                {
                    // Any built-in mic matches the first prefix. For the second prefix the device
                    // id must also equal SAMSUNG_GALAXY_S9_MIC_ID.
                    if (deviceInfo.getProductName().toString().contains(SAMSUNG_GALAXY_S8) ||
                            ((deviceInfo.getProductName().toString().contains(SAMSUNG_GALAXY_S9)) &&
                            (deviceInfo.getId() == SAMSUNG_GALAXY_S9_MIC_ID)))
                    {
                        deviceID = deviceInfo.getId();
                        break;
                    }
                }
            }
        }

        return deviceID;
    }

    /**
     * Returns the id of the first built-in speaker among the output devices, or 0 under the same
     * fallback conditions as the input lookup.
     */
    private int getTargetOutputDeviceId()
    {
        int deviceID = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            AudioDeviceInfo deviceInfos[] = new AudioDeviceInfo[0];

            if (audioMgr != null)
            {
                deviceInfos = audioMgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            }

            for (AudioDeviceInfo info : deviceInfos)
            {
                if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                {
                    deviceID = info.getId();
                    break;
                }
            }
        }

        return deviceID;
    }

    /**
     * Checks Build.MODEL, not the per-device product name used by the lookups above, against the
     * S8 and S9 prefix constants.
     */
    private boolean isKnownDevice()
    {
        boolean isKnown = false;
        if (android.os.Build.MODEL.contains(SAMSUNG_GALAXY_S8) ||
                android.os.Build.MODEL.contains(SAMSUNG_GALAXY_S9))
        {
            isKnown = true;
        }
        return isKnown;
    }
    /**
     * True exactly when the package manager reports FEATURE_AUDIO_LOW_LATENCY.
     */
    private boolean useLowLatency()
    {
        boolean useLowLatency = true;
        PackageManager pm = mContext.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY))
            useLowLatency = false;
        return useLowLatency;
    }
}
