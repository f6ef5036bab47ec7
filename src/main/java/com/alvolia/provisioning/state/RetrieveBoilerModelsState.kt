package com.alvolia.provisioning.state

import androidx.lifecycle.Observer
import com.raltetec.R
import com.raltetec.util.Constants
import com.alvolia.core.extensions.exhaustive
import com.alvolia.core.extensions.plusAssign
import com.alvolia.core.result.Result
import com.alvolia.provisioning.ProvisioningViewModel
import com.alvolia.provisioning.state.base.ProvisioningState
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This state retrieve available boiler models and
 * pass them to view model. If model list is not
 * received within the timeout, this state clean the
 * list and post a failure, so the control is back
 * into user's hands
 */
class RetrieveBoilerModelsState(override val viewModel: ProvisioningViewModel) :
    ProvisioningState(viewModel) {

    override fun start() {
        super.start()

        /*
         * Observe internet connection
         */
        viewModel.internetUtil.observe(
            this, Observer { isInternetAvailable ->

                if (isInternetAvailable) {
                    // Every emission reporting connectivity starts a new retrieval.
                    retrieveBoilerModels()
                } else if (!isInternetAvailable &&
                    viewModel.boilerModels.value?.isEmpty() == true) {
                    // Fails only when offline and the posted list is empty; a null list does not
                    // fail here.
                    failure()
                }
            }
        )
    }

    override fun refresh() {
        super.refresh()
        retrieveBoilerModels()
    }

    override fun success() {
        super.success()

        /*
         * Remove observers
         */
        viewModel.internetUtil.removeObservers(this)
    }

    override fun failure() {
        super.failure()

        /*
         * Be sure to post an empty list
         */
        viewModel.boilerModels += listOf()
        _refreshAvailable.postValue(true)
    }

    override fun initTimer(): TimerTask {
        val timer = Timer(false)
        val task = object : TimerTask() {
            override fun run() {
                failure()
                _description.postValue(R.string.provisioning_state_failed)
            }
        }

        // The timeout length comes from Constants; on expiry failure() posts an empty list and
        // enables refresh.
        timer.schedule(task, Constants.RETRIEVE_BOILER_MODELS_TIMEOUT)
        return task
    }

    private fun retrieveBoilerModels() {

        /*
         * If internet is not available, fail and let the user know
         */
        CoroutineScope(Dispatchers.IO).launch {
            // This check runs concurrently on IO; the lookup below does not wait for it.
            if (!viewModel.internetUtil.isInternetAvailable()) {
                failure()
                _description.postValue(R.string.all_internet_not_available)
            }
        }

        when (val result = viewModel.immergasService.boilerModels) {
            is Result.Success -> {
                // success() runs before the models are posted to the view model.
                success()
                viewModel.boilerModels += result.value
            }
            is Result.Failure -> {
                failure()
                _description.postValue(R.string.provisioning_state_retrieve_boiler_models_failed)
            }
        }.exhaustive
    }
}
