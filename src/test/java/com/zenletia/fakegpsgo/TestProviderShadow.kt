package com.zenletia.fakegpsgo

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * The host's part of mock locations, which Robolectric's LocationManager leaves out: a location set
 * on a test provider becomes that provider's last known location, as on a device.
 */
@Implements(LocationManager::class)
class TestProviderShadow : ShadowLocationManager() {

    @Implementation
    protected fun addTestProvider(name: String, requiresNetwork: Boolean, requiresSatellite: Boolean, requiresCell: Boolean,
                                  hasMonetaryCost: Boolean, supportsAltitude: Boolean, supportsSpeed: Boolean,
                                  supportsBearing: Boolean, powerUsage: Int, accuracy: Int) {
        setProviderEnabled(name, true)
    }

    @Implementation
    protected fun setTestProviderEnabled(name: String, enabled: Boolean) = setProviderEnabled(name, enabled)

    @Implementation
    protected fun setTestProviderLocation(name: String, location: Location) = setLastKnownLocation(name, Location(location))

    @Implementation
    protected fun clearTestProviderLocation(name: String) {
    }

    @Implementation
    protected fun removeTestProvider(name: String) = setLastKnownLocation(name, null)
}
