/*
 * Declares a closed set of three multi-device modes: CREATE, JOIN and REJOIN.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

enum class MultiDeviceMode {
    CREATE,
    JOIN,
    REJOIN
}
