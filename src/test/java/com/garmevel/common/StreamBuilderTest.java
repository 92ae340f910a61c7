/*
 * Checks the defaults StreamBuilder takes from the device and the rules its setters keep, on
 * Robolectric with the AudioManager shadow listing built devices. device() makes real
 * AudioDeviceInfo objects by reflection, so the builder sees ids, names and channel masks as a
 * phone lists them, and the frame and rate shadows supply 192 frames and 48000 Hz. tearDown
 * restores SDK_INT and the shadow's output rate because both are static and tests change them.
 */
package com.garmevel.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.os.Build;

import com.garmevel.common.StreamBuilder.AudioApi;
import com.garmevel.common.StreamBuilder.Direction;
import com.garmevel.common.StreamBuilder.InputPreset;
import com.garmevel.common.StreamBuilder.PerformanceMode;
import com.garmevel.radius.ShadowOutputFramesAudioSystem;
import com.garmevel.radius.ShadowOutputRateAudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StreamBuilderTest {
    /**
     * Saved at class load so tearDown can undo whatever setSdkInt a test applied.
     */
    private static final int SDK_INT = Build.VERSION.SDK_INT;
    private Application app;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = Shadows.shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @After
    public void tearDown() {
        setSdkInt(SDK_INT);
        ShadowOutputRateAudioTrack.outputSampleRate = 48000;
    }

    private static void setSdkInt(int sdkInt) {
        // Writes the static field, so every StreamBuilder built afterwards in the test sees the
        // new level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    /** A device as the phone lists it: its id, product name and channel masks. */
    private static AudioDeviceInfo device(boolean input, int type, int id, String name, int... channelMasks)
            throws Exception {
        // Builds an AudioHandle, then an AudioDevicePort from it, then AudioDeviceInfo from the
        // port. The port lists 48000 Hz and 16-bit PCM, and the public type is converted to the
        // internal input or output code according to input.
        ClassLoader loader = AudioDeviceInfo.class.getClassLoader();
        Object handle = ReflectionHelpers.callConstructor(Class.forName("android.media.AudioHandle", true, loader),
                ClassParameter.from(int.class, id));
        Object port = ReflectionHelpers.callConstructor(Class.forName("android.media.AudioDevicePort", true, loader),
                ClassParameter.from(handle.getClass(), handle),
                ClassParameter.from(String.class, name),
                ClassParameter.from(int[].class, new int[] {48000}),
                ClassParameter.from(int[].class, channelMasks),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[] {AudioFormat.ENCODING_PCM_16BIT}),
                ClassParameter.from(AudioGain[].class, new AudioGain[0]),
                ClassParameter.from(int.class, input ? AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type)
                        : AudioDeviceInfo.convertDeviceTypeToInternalDevice(type)),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[0]));
        return ReflectionHelpers.callConstructor(AudioDeviceInfo.class, ClassParameter.from(port.getClass(), port));
    }

    private static int field(StreamBuilder builder, String name) {
        return ReflectionHelpers.getField(builder, name);
    }

    @Test
    public void outputDefaultsComeFromTheDevice() throws Exception {
        // With three outputs the builder settles on id 5, the first listed built-in speaker, over
        // the wired headphones before it and the second speaker after it; its mono mask gives one
        // channel.
        audio.setOutputDevices(Arrays.asList(
                device(false, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 3, "headset", AudioFormat.CHANNEL_OUT_STEREO),
                device(false, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 5, "speaker", AudioFormat.CHANNEL_OUT_MONO),
                device(false, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 7, "speaker2", AudioFormat.CHANNEL_OUT_MONO)));

        StreamBuilder output = new StreamBuilder(app, Direction.OUTPUT);

        assertEquals(Direction.OUTPUT, output.getDirection());
        assertEquals(AudioApi.AAUDIO, output.getAudioApi());
        assertEquals(5, output.getDeviceID());
        assertEquals(1, output.getChannelCount());
        assertEquals(InputPreset.UNPROCESSED, output.getInputPreset());
        assertEquals(AudioManager.STREAM_MUSIC, output.getAudioOutStream());
        assertEquals(ShadowOutputFramesAudioSystem.FRAMES_PER_BUFFER, field(output, "mFramesPerBuffer"));
        assertEquals(48000, field(output, "mSamplingRate"));
    }

    @Test
    public void thePerformanceModeFollowsTheLowLatencyFeature() {
        PackageManager pm = app.getPackageManager();
        // Each check builds a new builder after the feature changes: output with the feature gives
        // LOW_LATENCY, input without it NONE.
        Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
        assertEquals(PerformanceMode.LOW_LATENCY, new StreamBuilder(app, Direction.OUTPUT).getPerformanceMode());

        Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, false);
        assertEquals(PerformanceMode.NONE, new StreamBuilder(app, Direction.INPUT).getPerformanceMode());
    }

    @Test
    public void aKnownModelsBuiltInMicGivesStereoAndTheCamcorderPreset() throws Exception {
        // With the model string set and a built-in mic of that name listing a stereo mask, the
        // builder picks id 6 over the wired headset listed first, with two channels and the
        // CAMCORDER preset.
        ShadowBuild.setModel("SM-G950F");
        audio.setInputDevices(Arrays.asList(
                device(true, AudioDeviceInfo.TYPE_WIRED_HEADSET, 2, "SM-G950F", AudioFormat.CHANNEL_IN_MONO),
                device(true, AudioDeviceInfo.TYPE_BUILTIN_MIC, 6, "SM-G950F",
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO)));

        StreamBuilder input = new StreamBuilder(app, Direction.INPUT);
        assertEquals(6, input.getDeviceID());
        assertEquals(2, input.getChannelCount());
        assertEquals(InputPreset.CAMCORDER, input.getInputPreset());
        assertEquals(48000, field(input, "mSamplingRate"));

        // Before API 28 the same microphone keeps its id, in mono, without the preset.
        setSdkInt(Build.VERSION_CODES.O_MR1);
        input = new StreamBuilder(app, Direction.INPUT);
        assertEquals(6, input.getDeviceID());
        assertEquals(1, input.getChannelCount());
        assertEquals(InputPreset.UNPROCESSED, input.getInputPreset());
    }

    @Test
    public void anS9MicMatchesOnlyUnderItsId() throws Exception {
        // Under this model a built-in mic with id 11 is not taken: the id stays 0 with one
        // channel, though the preset is still CAMCORDER. The same mic under id 10 is taken with
        // two channels.
        ShadowBuild.setModel("SM-G960U");
        audio.setInputDevices(Arrays.asList(
                device(true, AudioDeviceInfo.TYPE_BUILTIN_MIC, 11, "SM-G960U", AudioFormat.CHANNEL_IN_STEREO)));
        StreamBuilder input = new StreamBuilder(app, Direction.INPUT);
        assertEquals(0, input.getDeviceID());
        assertEquals(1, input.getChannelCount());
        assertEquals(InputPreset.CAMCORDER, input.getInputPreset());

        audio.setInputDevices(Arrays.asList(
                device(true, AudioDeviceInfo.TYPE_BUILTIN_MIC, 10, "SM-G960U", AudioFormat.CHANNEL_IN_STEREO)));
        input = new StreamBuilder(app, Direction.INPUT);
        assertEquals(10, input.getDeviceID());
        assertEquals(2, input.getChannelCount());
    }

    @Test
    public void api26UsesOpenSlEsWhateverIsAsked() {
        // At API 26 the builder reports OPENSLES and ignores a request for AAUDIO; once SDK_INT
        // reads P (API 28), a set takes effect, here UNSPECIFIED.
        setSdkInt(Build.VERSION_CODES.O);
        StreamBuilder builder = new StreamBuilder(app, Direction.OUTPUT);
        assertEquals(AudioApi.OPENSLES, builder.getAudioApi());
        builder.setAudioApi(AudioApi.AAUDIO);
        assertEquals(AudioApi.OPENSLES, builder.getAudioApi());

        setSdkInt(Build.VERSION_CODES.P);
        builder.setAudioApi(AudioApi.UNSPECIFIED);
        assertEquals(AudioApi.UNSPECIFIED, builder.getAudioApi());
    }

    @Test
    public void settersKeepOutputMonoAndRecomputeOnlyTheOutputRate() {
        StreamBuilder output = new StreamBuilder(app, Direction.OUTPUT);
        StreamBuilder input = new StreamBuilder(app, Direction.INPUT);

        // Output stays at one channel whatever is set; input set to 0 still reports 1, then
        // accepts 2.
        output.setNumInputChannels(2);
        input.setNumInputChannels(0);
        assertEquals(1, output.getChannelCount());
        assertEquals(1, input.getChannelCount());
        input.setNumInputChannels(2);
        assertEquals(2, input.getChannelCount());

        // The shadow rate changes to 44100 before the setters; only the output builder's
        // setAudioOutStream picks it up, while the input builder keeps 48000.
        ShadowOutputRateAudioTrack.outputSampleRate = 44100;
        output.setAudioOutStream(AudioManager.STREAM_ALARM);
        input.setAudioOutStream(AudioManager.STREAM_ALARM);
        assertEquals(AudioManager.STREAM_ALARM, output.getAudioOutStream());
        assertEquals(44100, field(output, "mSamplingRate"));
        assertEquals(48000, field(input, "mSamplingRate"));
    }
}
