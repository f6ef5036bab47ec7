package com.alvolia.provisioning.model

/**
 * Each constant describes the device's condition when provisioning begins.
 */
enum class ProvisioningMode {

    /**
     * Device is on factory settings
     */
    NEW_THERMOSTAT,

    /**
     * Device to be used as gateway is on
     * factory settings
     */
    NEW_GATEWAY,

    /**
     * Device is being relocated to another wifi network
     */
    UPDATE_WIFI,

    /**
     * Device requires a software update to be applied before it
     * can be used
     */
    UPDATE_SOFTWARE
}
