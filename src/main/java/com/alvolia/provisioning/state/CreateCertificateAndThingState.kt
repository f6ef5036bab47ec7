/*
 * Provisioning step that posts a request for a new key pair and certificate, then waits for the
 * result on onCreateCertificateDone. On success it registers a Thing named after the certificate
 * id through CognitoProvider. It then publishes the certificate PEM, private key and Thing id to
 * the view model. The saved result lets refresh skip straight to Thing creation when only that
 * part failed. A two-minute timer task and every error route into failure, which offers refresh
 * and posts an error text.
 */
package com.alvolia.provisioning.state

import androidx.lifecycle.Observer
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult
import com.raltetec.R
import com.raltetec.util.CognitoProvider
import com.alvolia.core.Event
import com.alvolia.core.extensions.exhaustive
import com.alvolia.core.result.Result
import com.alvolia.provisioning.ProvisioningViewModelBase
import com.alvolia.provisioning.state.base.ProvisioningState
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * This state create a certificate for Raltetec
 */
class CreateCertificateAndThingState(override val viewModel: ProvisioningViewModelBase) :
    ProvisioningState(viewModel) {

    companion object {
        /**
         * 2 minutes is 120000 ms, the delay before the timer task forces failure.
         */
        private val TIMEOUT_CREATE_CERTIFICATE = TimeUnit.MINUTES.toMillis(2)
    }

    /**
     * Set once a certificate arrives and never reset here, so any later refresh goes straight to
     * createThing.
     */
    private var createCertificateSuccess = false
    /**
     * Kept so createThing and its callback can read the id, PEM and private key; null until a
     * success arrives.
     */
    private var createCertificateResult: CreateKeysAndCertificateResult? = null

    override fun start() {
        super.start()

        /*
         * Ask activity view model to create certificate
         */
        viewModel.onCreateCertificateRequest.postValue(Event(null))

        /*
         * Now wait for result
         */
        viewModel.onCreateCertificateDone.observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    createCertificateSuccess = true
                    createCertificateResult = result.value

                    /*
                     * Now has been created let's create Thing with the certificate
                     */
                    createThing()
                }
                is Result.Failure -> {
                    failure()
                }
            }.exhaustive
        })
    }

    override fun success() {
        super.success()

        /*
         * Remove observer
         */
        CoroutineScope(Dispatchers.Main).launch {
            // LiveData.removeObservers must run on the main thread, while success can be reached
            // from the CognitoProvider callback.
            viewModel.onCreateCertificateDone.removeObservers(this@CreateCertificateAndThingState)
        }
    }

    override fun refresh() {
        super.refresh()

        /*
         * If the certificate not created yet, create it again
         */
        if (!createCertificateSuccess) {
            // The observer added in start is not removed by failure, so the new result comes back
            // through the same handler.
            viewModel.onCreateCertificateRequest.postValue(Event(null))
        } else {

            /*
             * Certificate already created, create the Thing
             */
            createThing()
        }
    }

    override fun failure() {
        super.failure()
        // Offered after every failure path: a failed certificate result, a failed Thing creation
        // or the timeout.
        _refreshAvailable.postValue(true)

        /*
         * Post error message
         */
        _description.postValue(R.string.provisioning_state_failed)
    }

    override fun initTimer(): TimerTask {
        // The task runs on the Timer's own thread, which is why failure posts with postValue.
        val timer = Timer(false)
        val task = object : TimerTask() {
            override fun run() {
                failure()
            }
        }

        timer.schedule(task, TIMEOUT_CREATE_CERTIFICATE)
        return task
    }

    private fun createThing() {
        // With certificateId "abc" the Thing is named "Raltetec_abc".
        val thingId = "Raltetec_${createCertificateResult?.certificateId}"

        /*
         * Register the Thing named after the certificate id
         */
        Timber.d("Thing id is: $thingId")
        // On error the message is logged and failure offers refresh; createCertificateSuccess
        // stays true, so that refresh retries only this call with the same certificate.
        CognitoProvider.createThing(thingId, object : CognitoProvider.Callback {

            override fun success(ob: Any?) {

                /*
                 * Save certificate/certificate key and the thing id
                 */
                viewModel.certificate.postValue(createCertificateResult?.certificatePem)
                viewModel.certificateKey.postValue(createCertificateResult?.keyPair?.privateKey)
                viewModel.thingId.postValue(thingId)

                success()
            }

            override fun failure(error: String?) {
                Timber.e(error)
                failure()
            }
        })
    }
}
