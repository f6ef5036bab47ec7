/*
 * Represents a four-part dotted version number, with model codes 2, 3 and 4 flagged as hr, air and
 * hybrid, and majors 2 and 3 checked by their own helpers.
 */
package com.raltetec.models

import java.io.Serializable

data class Version(
    val major: Int,
    val customer: Int,
    val model: Int,
    val revision: Int
) : Serializable {

    private val hr = model == 2
    private val air = model == 3
    private val hybrid = model == 4

    override fun toString(): String = "$major.$customer.$model.$revision"
    fun isVersion2(): Boolean = major == 2
    fun isVersion3(): Boolean = major == 3
    fun isAmericanVersion(): Boolean = major == 2 && customer == 1
    fun isHr(): Boolean = hr
    fun isAir(): Boolean = air
    fun isHybrid(): Boolean = hybrid

    companion object {
        fun parse(versionString: String?): Version {
            if (versionString.isNullOrBlank()) return Version(0, 0, 0, 0)

            val parts = versionString.split('.')
            val major = parts.getOrNull(0)?.toInt() ?: 0
            val customer = parts.getOrNull(1)?.toInt() ?: 0
            val model = parts.getOrNull(2)?.toInt() ?: 0
            val revision = parts.getOrNull(3)?.toInt() ?: 0
            return Version(major, customer, model, revision)
        }
    }
}
