package com.garmevel.radius;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevel.common.exceptions.InvalidProfileException;

/**
 * Holds the payload of a tone, along with its profile and the signal metrics
 * measured when it was received.
 */
public class Tone implements Parcelable {
    private double mSnrDb;
    private double mHeaderEvmDb;
    private double mPayloadEvmDb;
    private byte[] mPayload;
    private String mProfile;

    /**
     * Maps SNR in dB to a label. 0.0 and NaN both mean no measurement, as in a Tone built from
     * data alone. Bounds are inclusive: 30 gives GREAT, 29.9 GOOD, 10 POOR, 9.9 BAD, and negatives
     * BAD.
     */
    private String signalStrengthToSubjectiveScale(double snrDb) {
        if (snrDb == 0.0 || Double.isNaN(snrDb)) {
            return "UNKNOWN";
        } else if (snrDb >= 30.0) {
            return "GREAT";
        } else if (snrDb >= 20.0) {
            return "GOOD";
        } else if (snrDb >= 10.0) {
            return "POOR";
        } else {
            return "BAD";
        }
    }

    /**
     * For EVM lower is better, so the comparisons run the other way: -24 gives GREAT, -20 GOOD,
     * -12 POOR, -11 BAD. 0.0 and NaN give UNKNOWN.
     */
    private String signalQualityToSubjectiveScale(double evmDb) {
        if (evmDb == 0.0 || Double.isNaN(evmDb)) {
            return "UNKNOWN";
        } else if (evmDb <= -24.0) {
            return "GREAT";
        } else if (evmDb <= -18.0) {
            return "GOOD";
        } else if (evmDb <= -12.0) {
            return "POOR";
        } else {
            return "BAD";
        }
    }

    /**
     * Creates a Tone instance holding the given data
     *
     * @param data    the data to encode
     */
    public Tone(byte[] data)
    {
        // The array is stored without a copy. The profile stays null and the metrics stay 0.0,
        // which reads as UNKNOWN.
        mPayload = data;
    }

    /**
     * Creates a valid Tone instance from data
     *
     * @param data    the data to encode
     * @param profile the profile to use in the packing, must be a valid profile
     */
    Tone(byte[] data, double snrDb, double headerEvmDb, double payloadEvmDb, String profile)
    {
        // setProfile must run first, because its exception skips every assignment below it.
        try {
            setProfile(profile);
            mPayload = data;
            mSnrDb = snrDb;
            mHeaderEvmDb = headerEvmDb;
            mPayloadEvmDb = payloadEvmDb;
        } catch (InvalidProfileException e) {
            // an invalid profile leaves the tone empty
        }
    }

    void setProfile(String profile) throws InvalidProfileException {
        // Validation is done in native code through Radius, and a null profile throws
        // NullPointerException there.
        if (!Radius.profileIsValid(profile)) {
            throw new InvalidProfileException("Provided profile (" + profile + ") is invalid.");
        }
        mProfile = profile;
    }

    String getProfile() {
        return mProfile;
    }

    /**
     *
     *
     * @return the payload of this tone
     */
    public byte[] getData() {
        // Returns the internal array itself, so callers and this tone share it.
        return mPayload;
    }

    /**
     *
     *
     * @return the signal to noise ratio when this tone was received
     */
    public double getSnrDb() {
        return mSnrDb;
    }

    /**
     *
     *
     * @return the signal to noise ratio when this tone was received as a user-friendly string
     */
    public String getSignalStrength() {
        return signalStrengthToSubjectiveScale(mSnrDb);
    }

    /**
     *
     *
     * @return the error vector magnitude of the header piece of this tone (in decibels)
     */
    public double getHeaderEvmDb() {
        return mHeaderEvmDb;
    }

    /**
     *
     *
     * @return the error vector magnitude of the header piece of this tone (in decibels) as a user-friendly string
     */
    public String getHeaderQuality() {
        return signalQualityToSubjectiveScale(mHeaderEvmDb);
    }

    /**
     *
     *
     * @return the error vector magnitude of the payload piece of this tone (in decibels)
     */
    public double getPayloadEvmDb() {
        return mPayloadEvmDb;
    }

    /**
     *
     *
     * @return the error vector magnitude of the payload piece of this tone (in decibels) as a user-friendly string
     */
    public String getPayloadQuality() {
        return signalQualityToSubjectiveScale(mPayloadEvmDb);
    }

    /**
     * Reads in the same order writeToParcel writes: an int length, then the bytes. Only the
     * payload crosses, so profile and metrics come back as null and 0.0.
     */
    public Tone(Parcel src) {
        mPayload = new byte[src.readInt()];
        src.readByteArray(mPayload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A tone whose payload is null throws NullPointerException here.
        parcel.writeInt(mPayload.length);
        parcel.writeByteArray(mPayload);
    }

    public static final Parcelable.Creator<Tone> CREATOR = new Parcelable.Creator<Tone>() {
        @Override
        public Tone createFromParcel(Parcel source) {
            return new Tone(source);
        }

        @Override
        public Tone[] newArray(int size) {
            return new Tone[size];
        }
    };
}
