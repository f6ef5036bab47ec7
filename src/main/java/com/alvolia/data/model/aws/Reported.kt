/*
 * Holds one JSON object whose upper-case keys Gson maps onto these properties through the
 * SerializedName annotations on the backing fields.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

/**
 * Every value is read as a string except UDEVT, which Gson parses as an integer.
 */
data class Reported(

	@field:SerializedName("UD1")
	val uD1: String,

	@field:SerializedName("UD1_C")
	val uD1C: String,

	@field:SerializedName("UD2")
	val uD2: String,

	@field:SerializedName("UD2_C")
	val uD2C: String,

	@field:SerializedName("UD3")
	val uD3: String,

	@field:SerializedName("UD3_C")
	val uD3C: String,

	@field:SerializedName("UDCMD")
	val uDCMD: String,

	@field:SerializedName("UDD")
	val uDD: String,

	@field:SerializedName("UDEVT")
	val uDEVT: Int,

	@field:SerializedName("UDL")
	val uDL: String,

	@field:SerializedName("UDR")
	val uDR: String,

	@field:SerializedName("UDVER")
	val uDVER: String,

	@field:SerializedName("UDW")
	val uDW: String
)
