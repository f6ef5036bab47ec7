/*
 * Tracks one provisioning step for the UI. Progress and refresh availability go out through
 * LiveData, and a timeout TimerTask from the subclass runs while the step is pending. success()
 * reports the finished step to the view model. start() must run first, because it creates the
 * lifecycle and the first timer.
 */
package com.alvolia.provisioning.state.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.alvolia.core.Event
import com.alvolia.provisioning.ProvisioningViewModelBase

import java.util.TimerTask

import timber.log.Timber

abstract class ProvisioningState(protected open val viewModel: ProvisioningViewModelBase) : LifecycleOwner {

    /**
     * This is lateinit and is only assigned in start(), so calling getLifecycle() before start()
     * throws.
     */
    private lateinit var lifecycleRegistry: LifecycleRegistry
    /**
     * Holds the pending timeout, or null when none is running. success() and failure() cancel it
     * and clear it.
     */
    private var timer: TimerTask? = null

    protected val _refreshAvailable: MutableLiveData<Boolean> = MutableLiveData()
    val refreshAvailable: LiveData<Boolean>
        get() = _refreshAvailable

    protected val _inProgress: MutableLiveData<Boolean> = MutableLiveData()
    val inProgress: LiveData<Boolean>
        get() = _inProgress

    val _description: MutableLiveData<Int> = MutableLiveData()
    val description: LiveData<Int>
        get() = _description

    open fun start() {
        Timber.d("start(), ${this::class.simpleName}")
        // postValue lets these methods be called from timer and IO threads. Observers get the
        // values later, on the main thread.
        _inProgress.postValue(true)
        _refreshAvailable.postValue(false)
        // The new registry is put straight into STARTED, so LiveData observers registered with
        // this state as owner are active from this point.
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        // The timeout starts as soon as the step starts. Each subclass decides what happens when
        // it expires.
        timer = initTimer()
    }

    open fun refresh() {
        Timber.d("refresh(), ${this::class.simpleName}")
        _inProgress.postValue(true)
        _refreshAvailable.postValue(false)
        startTimer()
    }

    open fun success() {
        Timber.d("success(), ${this::class.simpleName}")
        _inProgress.postValue(false)
        _refreshAvailable.postValue(true)
        timer?.cancel()
        timer = null
        // Tells the view model that this step is finished, passing the state itself in the Event.
        viewModel.onProvisioningStepDone.postValue(Event(this))
    }

    open fun failure() {
        Timber.d("failure(), ${this::class.simpleName}")
        // refreshAvailable is left unchanged here, so each subclass decides whether a failed step
        // can be refreshed.
        _inProgress.postValue(false)
        timer?.cancel()
        timer = null
    }

    private fun startTimer() {
        Timber.d("startTimer(), ${this::class.simpleName}")
        // A running timer is kept, so a refresh never schedules a second one. success() and
        // failure() clear it, so a step refreshed after either gets a new timeout.
        if (timer !== null) return
        timer = initTimer()
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    /**
     * Init a new timer to manage a maximum timeout
     * see [com.raltetec.util.Constants]
     */
    abstract fun initTimer(): TimerTask?
}
