/*
 * Shows the instruction to turn on the device: start posts that text and clears the in-progress
 * flag, leaving the step waiting. initTimer schedules an empty task with zero delay, so no timeout
 * action exists.
 */
package com.alvolia.provisioning.state

import com.raltetec.R
import com.alvolia.provisioning.ProvisioningViewModelBase
import com.alvolia.provisioning.state.base.ProvisioningState
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class TurnOnDeviceState(override val viewModel: ProvisioningViewModelBase) : ProvisioningState(viewModel) {

    override fun initTimer(): TimerTask {
        return Timer(false).schedule(0L) {}
    }

    override fun start() {
        super.start()
        _description.postValue(R.string.provisioning_state_turn_on_device)
        _inProgress.postValue(false)
    }
}
