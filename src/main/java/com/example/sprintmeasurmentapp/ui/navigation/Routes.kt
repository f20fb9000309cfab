/*
 * Holds constant route strings; the create and join routes share the "multi/" path prefix.
 */
package com.example.sprintmeasurmentapp.ui.navigation

object Routes {
    const val HOME: String = "home"
    const val TEST: String = "test"
    const val GALLERY: String = "gallery"
    const val SETTINGS: String = "settings"
    const val MULTI_CREATE: String = "multi/create"
    const val MULTI_JOIN: String = "multi/join"
}
