package com.belretra

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's reverse geocoder: it answers with the address that the test gave for the device's location. */
@Implements(Geocoder::class)
class ShadowDeviceGeocoder {
    companion object {
        var address: Address? = null

        @JvmStatic
        @Implementation
        fun isPresent(): Boolean = true
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOfNotNull(address)
}
