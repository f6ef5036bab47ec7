/*
 * Gson model holding only the Int read from the JSON key "timestamp".
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class UDWX(

	@field:SerializedName("timestamp")
	val timestamp: Int
)
