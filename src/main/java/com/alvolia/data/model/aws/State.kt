/*
 * Gson fills both nested objects; either stays null when its key is absent.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class State(

	@field:SerializedName("desired")
	val desired: Desired?,

	@field:SerializedName("reported")
	val reported: Reported?
)
