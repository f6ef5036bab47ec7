/*
 * A WorkManager worker whose doWork returns success at once, so WorkManager marks each run
 * finished and never retries it.
 */
package com.raltetec.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.raltetec.utility.PreferenceHelper

class TempWorker(val context: Context, params: WorkerParameters) :
    Worker(context, params) {
    private val preferenceHelper: PreferenceHelper = PreferenceHelper(context)

    override fun doWork(): Result {
        return Result.success()
    }
}
