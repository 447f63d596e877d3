/*
 * Keeps a Compose boolean state in step with location availability: on each providers-changed
 * broadcast it writes true if either the GPS or the network provider is enabled.
 */
package com.melrelia.messagingapp.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.compose.runtime.MutableState

class LocationProvidersReceiver(
    private val locationManager: LocationManager,
    private val isLocationEnabled: MutableState<Boolean>,
): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Other actions, or a null intent, leave the state unchanged.
        if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
            // component2() is the state's setter; for example, GPS off and network on still writes
            // true.
            isLocationEnabled.component2()(
                locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER,
                ) || locationManager.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER,
                ),
            )
        }
    }
}
