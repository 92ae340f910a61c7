/*
 * Wraps the Radius SDK to listen for tones and pass decoded payloads to a
 * GarmevelReceiverCallback. start creates one Radius and one Receiver only if they are missing,
 * then registers the receiver. stop unregisters everything and clears both references, so a later
 * start builds fresh instances. RxCallback reports each received tone twice: once as a digits-only
 * string and once with all characters.
 */
package com.belnoren.lisnrmanager

import android.content.Context

import androidx.lifecycle.Lifecycle

import com.garmevel.radius.Radius
import com.garmevel.radius.Receiver
import com.garmevel.radius.Tone
import com.garmevel.radius.exceptions.RadiusDestroyedException
import com.belnoren.lisnrmanager.utils.GarmevelUtils

class GarmevelReceiver {
    private var mRadius: Radius? = null
    private var mReceiver: Receiver? = null

    fun start(
            lifecycle: Lifecycle,
            applicationContext: Context,
            sdk_token: String,
            callback: GarmevelReceiverCallback
        ) {

        // Any failure while building or registering goes to onRegisterError instead of reaching
        // the caller.
        try {
            if (mRadius == null) {
                mRadius = Radius(lifecycle, applicationContext, sdk_token)
            }
            if (mReceiver == null) {
                mReceiver = Receiver("standard2", RxCallback(callback))
            }
            mRadius?.registerReceiver(mReceiver!!)
        } catch (e: Exception) {
            callback.onRegisterError(e)
        }
    }

    fun stop() {
        try {
            mRadius?.unregisterAll()
        } catch (e: RadiusDestroyedException) {
            e.printStackTrace()
        }
        // These are cleared even if unregisterAll threw, so the next start never reuses a
        // destroyed Radius.
        mRadius = null
        mReceiver = null
    }

    class RxCallback : Receiver.ReceiverCallback {

        var receiverCallback: GarmevelReceiverCallback? = null

        constructor(callback: GarmevelReceiverCallback?) {
            this.receiverCallback = callback
        }

        /**
         * The two try blocks are independent, so a failed digits-only conversion does not stop the
         * full-character one. One tone can yield two onToneReceived calls, one call and one error,
         * or two errors.
         */
        override fun onToneReceived(receiver: Receiver, tone: Tone) {
            // 1. Try to return the digits-only value
            try {
                val data: String =
                    GarmevelUtils.bytesToPayloadStringDigitsOnly(
                            tone.data)
                receiverCallback?.onToneReceived(data)
            } catch (e: Exception) {
                receiverCallback?.onReceivingError(e)
            }

            // 2. Try to return with all characters
            try {
                val data: String = GarmevelUtils.bytesToPayloadString(tone.data)
                receiverCallback?.onToneReceived(data)
            } catch (e: Exception) {
                receiverCallback?.onReceivingError(e)
            }

        }
    }

}
