package com.belnoren.lisnrmanager

interface GarmevelReceiverCallback {
    fun onRegisterError(e: Exception)
    fun onReceivingError(e: Exception)
    /**
     * Receives each heard tone twice: the digits-only form, then the all-characters form.
     */
    fun onToneReceived(data: String)
}
