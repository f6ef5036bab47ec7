package com.alvolia.extensions

fun ByteArray.toText(): String {

    val stringBuilder = StringBuilder()

    // Append each byte as a character, stopping at the first zero byte.
    val length = this.size
    if (length > 0) {
        var offset = 0
        do {
            if (this[offset] == 0.toByte()) {
                break
            }
            stringBuilder.append(this[offset].toInt().toChar())
            offset += 1
        } while (offset < length)
    }

    return stringBuilder.toString()
}
