/*
 * Checks how Tone turns its signal figures into quality words and how a Tone carries its payload
 * across Android parcelling. The heard helper builds a Tone with chosen signal-to-noise and
 * error-vector figures. The band tests compare the word returned at values on each side of a
 * boundary. The parcel test writes a Tone through a bare Parcel, a Bundle and an Intent, then
 * reads it back.
 */
package com.garmevel.radius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {

    /**
     * Passes evmDb as both the header and the payload figure, so one argument drives
     * getHeaderQuality and getPayloadQuality alike. The payload is fixed at the single byte 1.
     */
    private static Tone heard(double snrDb, double evmDb) {
        return new Tone(new byte[] {1}, snrDb, evmDb, evmDb, Radius.PROFILE_STANDARD2);
    }

    @Test
    public void signalStrengthBands() {
        // 30.0 gives GREAT but 29.9 gives GOOD, so 30.0 itself falls in the top band. In the same
        // way, 10.0 gives POOR and 9.9 gives BAD.
        assertEquals("GREAT", heard(30.0, 0).getSignalStrength());
        assertEquals("GOOD", heard(29.9, 0).getSignalStrength());
        assertEquals("GOOD", heard(20.0, 0).getSignalStrength());
        assertEquals("POOR", heard(10.0, 0).getSignalStrength());
        assertEquals("BAD", heard(9.9, 0).getSignalStrength());
        assertEquals("BAD", heard(-5.0, 0).getSignalStrength());
        // A figure of exactly 0.0 reads as UNKNOWN rather than BAD, even though -5.0 is BAD. NaN
        // and a Tone built from bytes alone also give UNKNOWN.
        assertEquals("UNKNOWN", heard(0.0, 0).getSignalStrength());
        assertEquals("UNKNOWN", heard(Double.NaN, 0).getSignalStrength());
        assertEquals("UNKNOWN", new Tone(new byte[] {1}).getSignalStrength());
    }

    @Test
    public void headerAndPayloadQualityBands() {
        assertEquals("GREAT", heard(0, -24.0).getHeaderQuality());
        assertEquals("GOOD", heard(0, -20.0).getHeaderQuality());
        assertEquals("POOR", heard(0, -12.0).getHeaderQuality());
        assertEquals("BAD", heard(0, -11.0).getHeaderQuality());
        assertEquals("UNKNOWN", heard(0, 0.0).getHeaderQuality());
        assertEquals("UNKNOWN", heard(0, Double.NaN).getHeaderQuality());
        // The payload bands are checked separately from the header bands, since the two getters
        // need not share thresholds. A positive figure such as 3.0 gives BAD.
        assertEquals("GREAT", heard(0, -30.0).getPayloadQuality());
        assertEquals("GOOD", heard(0, -18.0).getPayloadQuality());
        assertEquals("BAD", heard(0, 3.0).getPayloadQuality());
    }

    @Test
    public void aToneCrossesAParcelABundleAndAnIntentWithItsPayload() {
        Tone tone = heard(40.0, -30.0);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(tone, 0);
        // Rewinding to position 0 is needed before reading, or the read would start after the
        // written data.
        parcel.setDataPosition(0);
        // The class loader lets the reader find Tone's creator. Only the payload bytes are
        // compared afterwards.
        Tone read = parcel.readParcelable(Tone.class.getClassLoader());
        assertArrayEquals(new byte[] {1}, read.getData());
        parcel.recycle();

        Bundle bundle = new Bundle();
        bundle.putParcelable("tone", new Tone(new byte[] {1, 2, 3}));
        parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        Bundle readBundle = parcel.readBundle(Tone.class.getClassLoader());
        assertArrayEquals(new byte[] {1, 2, 3}, readBundle.<Tone>getParcelable("tone").getData());
        parcel.recycle();

        Intent intent = new Intent().putExtra("tone", new Tone(new byte[] {9}));
        parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent readIntent = Intent.CREATOR.createFromParcel(parcel);
        // The extras bundle is unparcelled with this loader, so it must be set before
        // getParcelableExtra asks for the Tone.
        readIntent.setExtrasClassLoader(Tone.class.getClassLoader());
        assertArrayEquals(new byte[] {9}, readIntent.<Tone>getParcelableExtra("tone").getData());
        parcel.recycle();
    }
}
