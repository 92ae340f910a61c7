/*
 * Wraps the Radius SDK to send numeric-string payloads as tones and reports results to an optional
 * GarmevelTransmitterCallback. start must run first: it creates the Radius and Transmitter only if
 * they are missing and registers the transmitter. stop unregisters and clears both references.
 * TxCallback turns completed tones back into digit strings and passes on empty-queue notices.
 */
package com.belnoren.lisnrmanager

import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle

import com.garmevel.radius.Radius
import com.garmevel.radius.Tone
import com.garmevel.radius.Transmitter
import com.garmevel.radius.exceptions.RadiusDestroyedException
import com.belnoren.lisnrmanager.utils.GarmevelUtils

class GarmevelTransmitter {

    private var mRadius: Radius? = null
    private var mTransmitter: Transmitter? = null

    fun start(lifecycle: Lifecycle,
              applicationContext: Context,
              sdk_token: String,
              callback: GarmevelTransmitterCallback? = null) {

        try {
            if (mRadius == null) {
                mRadius = Radius(lifecycle, applicationContext, sdk_token)
            }
            if (mTransmitter == null) {
                mTransmitter = Transmitter("standard2", TxCallback(callback))
            }
            mRadius?.registerTransmitter(mTransmitter!!)

        } catch (e: Exception) {
            // The callback is optional, so registration errors are dropped silently when none was
            // given.
            callback?.onRegisterError(e)
        }
    }

    /**
     * Validation and conversion errors reach the caller directly, not the callback.
     */
    @Throws(Exception::class)
    fun transmit(payload: String) {
        val payloadBytes: ByteArray =
            GarmevelUtils.validateAndConvertIntegerStringToBytes(payload)
        // Before start or after stop, mTransmitter is null: the payload is still validated, but
        // nothing is sent.
        mTransmitter?.transmit(Tone(payloadBytes))
    }

    fun stop() {
        try {
            mRadius?.unregisterAll()
        } catch (e: RadiusDestroyedException) {
            e.printStackTrace()
        }
        mRadius = null
        mTransmitter = null
    }

    class TxCallback(callback: GarmevelTransmitterCallback?) : Transmitter.TransmitterCallback {
        var transmitterCallback: GarmevelTransmitterCallback? = null

        init {
            this.transmitterCallback = callback
        }

        /**
         * A conversion failure goes to onTransmissionError instead of onTransmitComplete.
         */
        override fun onTransmitComplete(transmitter: Transmitter, tone: Tone) {
            try {
                val data =
                        GarmevelUtils.bytesToPayloadStringDigitsOnly(
                                tone.data)
                transmitterCallback?.onTransmitComplete(data)
            } catch (e: Exception) {
                transmitterCallback?.onTransmissionError(e)
            }

        }

        override fun onTransmitterEmpty(transmitter: Transmitter) {
            Log.d("GARMEVEL", "Transmitter is now empty")
            transmitterCallback?.onTransmitterEmpty()
        }
    }
}
