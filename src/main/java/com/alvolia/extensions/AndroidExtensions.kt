/*
 * Encodes a location as latitude text, byte 59, longitude text, and a zero byte.
 */
package com.alvolia.extensions

import android.location.Location

fun Location.toByteArray(): ByteArray {

    return (latitude.toString().toByteArray() + 59) + longitude.toString().toByteArray() + 0
}
