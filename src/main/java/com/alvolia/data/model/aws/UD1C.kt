/*
 * Wraps one integer read by Gson from the JSON timestamp key.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class UD1C(

	@field:SerializedName("timestamp")
	val timestamp: Int
)
