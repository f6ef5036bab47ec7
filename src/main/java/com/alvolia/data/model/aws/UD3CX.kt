/*
 * Gson binds the JSON timestamp key to this single integer property.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class UD3CX(

	@field:SerializedName("timestamp")
	val timestamp: Int
)
