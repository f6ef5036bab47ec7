/*
 * Holds one integer that Gson reads from a JSON timestamp key.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class UD1X(

	@field:SerializedName("timestamp")
	val timestamp: Int
)
