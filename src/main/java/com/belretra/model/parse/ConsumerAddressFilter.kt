package com.belretra.model.parse

// Keeps only the addresses that have an address text set
fun filterWithAddress(addresses: List<ConsumerAddress>?) : ArrayList<ConsumerAddress>{
    // A null input yields an empty list, never null. The result is always a new list.
    val filteredAddresses = arrayListOf<ConsumerAddress>()

    addresses?.let {
        for (address in it) {
            if (address.address != null) {
                filteredAddresses.add(address)
            }
        }
    }

    return filteredAddresses
}
