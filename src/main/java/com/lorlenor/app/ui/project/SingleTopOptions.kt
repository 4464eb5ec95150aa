/*
 * Reusable navigation options block that turns on launchSingleTop for the builder.
 */
package com.lorlenor.app.ui.project

import androidx.navigation.NavOptionsBuilder

internal object SingleTopOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
    }

}
