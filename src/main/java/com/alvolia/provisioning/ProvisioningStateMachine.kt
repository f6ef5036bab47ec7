package com.alvolia.provisioning

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alvolia.provisioning.state.base.ProvisioningState

/**
 * Holds the current provisioning step. Each new step is published, then started. Called on the
 * main thread.
 */
class ProvisioningStateMachine {
    private val state = MutableLiveData<ProvisioningState>()
    val provisioningState: LiveData<ProvisioningState> = state

    fun setState(newState: ProvisioningState) {
        state.value = newState
        newState.start()
    }
}
