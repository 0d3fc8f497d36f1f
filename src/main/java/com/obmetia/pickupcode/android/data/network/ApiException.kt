/*
 * Failure carrying a message plus a separate errorCode string.
 */
package com.obmetia.pickupcode.android.data.network

class ApiException(message: String, val errorCode: String) : Exception(message)
