/*
 * Holds a shopping cart as a Parse object of class Cart. Each field is read and written through
 * ParseAttributeDelegate and is nullable, so an unfilled cart reads as nulls. It ties together the
 * items, consumer, address, payment, coupon, pickup details and the resulting order.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject
import java.util.Date

@ParseClassName("Cart")
class Cart : ParseObject() {

    var total by ParseAttributeDelegate<Int?>()

    var items by ParseAttributeDelegate<ArrayList<OrderItem>?>()

    var consumerAddress by ParseAttributeDelegate<ConsumerAddress?>()

    var consumer by ParseAttributeDelegate<Consumer?>()

    var paymentMethod by ParseAttributeDelegate<PaymentMethod?>()

    var comment by ParseAttributeDelegate<String?>()

    var coupon by ParseAttributeDelegate<String?>()

    var costCoupon by ParseAttributeDelegate<Int?>()

    var order by ParseAttributeDelegate<Order?>()

    var pointSale by ParseAttributeDelegate<CustomerPointSale?>()

    var dateSchedule by ParseAttributeDelegate<Date?>()

    var datePickup by ParseAttributeDelegate<Date?>()
}
