/*
 * Events that GarmevelTransmitter reports through its start method and through TxCallback.
 */
package com.belnoren.lisnrmanager

interface GarmevelTransmitterCallback {
    fun onRegisterError(e: Exception)
    fun onTransmissionError(e: Exception)
    fun onTransmitComplete(data: String)
    fun onTransmitterEmpty()
}
