/*
 * Base activity that holds an injected IotMessageParser and IPreferenceHelper, a list of
 * IUpdatable objects that fragments add and remove while attached, and a helper that shows a
 * dialog fragment keyed by its class name.
 */
package com.alvolia.shared

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.raltetec.config.IotMessageParser
import com.alvolia.core.utility.IPreferenceHelper

import javax.inject.Inject

open class MainActivityBase : AppCompatActivity  {
    @Inject
    lateinit var iotMessageParser: IotMessageParser

    @Inject
    lateinit var preferenceHelper: IPreferenceHelper

    private val updatableList = mutableListOf<IUpdatable>()

    constructor() : super()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    fun addUpdatable(updatable: IUpdatable) {
        updatableList.add(updatable)
    }

    fun removeUpdatable(updatable: IUpdatable) {
        updatableList.remove(updatable)
    }

    /**
     * Any dialog already tagged with T's simple name is removed in the same transaction before
     * show() commits it, so only one instance stays visible; the back stack entry uses that same
     * name.
     */
    private inline fun <reified T : DialogFragment> loadFragment(createFragment: () -> T): T {
        val transaction = supportFragmentManager.beginTransaction()
        val fragmentName = T::class.simpleName

        val prevFragment = supportFragmentManager.findFragmentByTag(fragmentName)
        if (prevFragment != null) {
            transaction.remove(prevFragment)
        }

        val fragment = createFragment()

        transaction.addToBackStack(fragmentName)
        fragment.show(transaction, fragmentName)
        return fragment
    }
}
