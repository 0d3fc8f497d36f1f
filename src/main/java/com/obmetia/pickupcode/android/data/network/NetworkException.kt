/*
 * Failure carrying only a message, with no error code.
 */
package com.obmetia.pickupcode.android.data.network

class NetworkException(message: String) : Exception(message)
