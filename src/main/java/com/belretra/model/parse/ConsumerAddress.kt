/*
 * Parse "ConsumerAddress" object with address text fields, an owning Consumer and a ParseGeoPoint,
 * all through ParseAttributeDelegate. The device location and resolved Address are plain in-memory
 * fields outside the delegate, and toMap turns the delegated fields into analytics properties.
 */
package com.belretra.model.parse

import android.location.Address
import android.location.Location
import com.belretra.ParseAttributeDelegate
import com.belretra.analytics.Analytics
import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import java.util.HashMap

@ParseClassName("ConsumerAddress")
class ConsumerAddress : ParseObject() {
    var address: String? by ParseAttributeDelegate()
    var name: String? by ParseAttributeDelegate()
    var city: String? by ParseAttributeDelegate()
    var country: String? by ParseAttributeDelegate()
    var countryCode: String? by ParseAttributeDelegate()
    var postalCode: String? by ParseAttributeDelegate()
    var description: String? by ParseAttributeDelegate()
    var consumer: Consumer? by ParseAttributeDelegate()

    var location: ParseGeoPoint? by ParseAttributeDelegate()

    /**
     * Plain fields, not delegated, so toMap never reads them and setting them changes none of the
     * delegated attributes.
     */
    var deviceLocation: Location? = null
    var resolvedAddress: Address? = null

    /**
     * Keys come from Analytics.PropertyNames; coordinates are sent as strings, and when location
     * is null the safe call yields null, whose toString gives the text "null" for both latitude
     * and longitude.
     */
    fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
                Analytics.PropertyNames.address to address,
                Analytics.PropertyNames.addressName to name,
                Analytics.PropertyNames.addressCity to city,
                Analytics.PropertyNames.addressCountry to country,
                Analytics.PropertyNames.addressCity to countryCode,
                Analytics.PropertyNames.addressPostalCode to postalCode,
                Analytics.PropertyNames.addressDescription to description,
                Analytics.PropertyNames.addressLatitude to location?.latitude.toString(),
                Analytics.PropertyNames.addressLongitude to location?.longitude.toString()

        )
    }
}
