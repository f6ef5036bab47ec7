/*
 * Plain enum with two constants, WIFI and BLUETOOTH, and no behaviour.
 */
package com.alvolia.provisioning.model

enum class ProvisioningType {

    WIFI,

    BLUETOOTH
}
