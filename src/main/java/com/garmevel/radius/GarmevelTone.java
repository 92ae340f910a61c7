package com.garmevel.radius;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevel.common.exceptions.InvalidProfileException;

/**
 * Base class for tones that can be broadcast by the GARMEVEL audio system.
 */
abstract class GarmevelTone implements Parcelable {

    /**
     * List of profiles that this application can broadcast.
     */

    static final String PROFILE_STANDARD = "standard";
    static final String PROFILE_COMPRESSION = "compression";
    static final String PROFILE_PRECISION_KAB = "pkab";
    static final String PROFILE_DIFFERENTIAL_KAB = "dkab";
    static final String PROFILE_ECTOR_1 = "ector_1";
    static final String PROFILE_ECTOR_2 = "ector_2";

    String mProfile;

    /**
     * Retrieve a Tone object's profile name.
     * @return The name of the profile for this Tone object.
     */
    String getProfile() {
        return mProfile;
    }


    /**
     * Change the audio profile type to transmit.
     * @param profile Name of the audio profile option to use.
     * @throws InvalidProfileException If the profile name input is invalid for this mode of data
     *                                 transmission.
     */
    void setProfile(String profile) throws InvalidProfileException {
        // The name is stored before validation, so after the exception mProfile still holds the
        // rejected profile.
        mProfile = profile;
        // A maximum payload size of 0 is taken to mean the profile is unknown.
        if(Common.getMaxPayloadSizeBytes(profile) == 0){
            throw(new InvalidProfileException());
        }
    }

    // Initialize this Tone object without a profile.
    protected GarmevelTone() {}

    // Initialize this Tone object with the supplied profile.
    protected GarmevelTone(String profile) throws InvalidProfileException{
        setProfile(profile);
    }

    // Initialize this Tone object from a Parcel object
    protected GarmevelTone(Parcel in) {
        // Reads only the profile. Subclasses must read their own fields after this, in the order
        // writeToParcel writes them.
        mProfile = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProfile);
    }
}
