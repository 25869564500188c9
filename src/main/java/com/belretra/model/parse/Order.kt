/*
 * A Parse-stored order reads and writes its fields through a property delegate and is filled once
 * at checkout from the cart items, the customer, the payment choice and the point of sale. The
 * full constructor copies contact details from the consumer, sums the item totals and takes the
 * delivery cost from the point of sale. The no-argument constructor is the one Parse uses for
 * loaded objects. Once the order is saved, remainingTime and getRemainingMillis count down the
 * delivery window from the creation time.
 */
package com.belretra.model.parse

import com.belretra.BelretraApp
import com.belretra.ParseAttributeDelegate
import com.inoutdelivery.superpet.R
import com.parse.ParseClassName
import com.parse.ParseObject
import java.util.Date
import java.util.concurrent.TimeUnit

@ParseClassName("Order")
class Order : ParseObject {
    var items: List<OrderItem> by ParseAttributeDelegate()
    var comment: String? by ParseAttributeDelegate()
    var consumer: Consumer? by ParseAttributeDelegate()
    var consumerAddress: ConsumerAddress? by ParseAttributeDelegate()
    var deliveryCost: Int? by ParseAttributeDelegate()
    var name: String by ParseAttributeDelegate()
    var email: String by ParseAttributeDelegate()
    var phone: String by ParseAttributeDelegate()
    var total: Int by ParseAttributeDelegate()
    var paymentMethod: PaymentMethod by ParseAttributeDelegate()
    var creditCard: CreditCard? by ParseAttributeDelegate()
    var pointSale: CustomerPointSale? by ParseAttributeDelegate()
    var score: Float by ParseAttributeDelegate()
    val state: OrderState? by ParseAttributeDelegate()
    var commentScore: String? by ParseAttributeDelegate()
    var platform: String by ParseAttributeDelegate()

    var coupon: String? by ParseAttributeDelegate()

    var costCoupon: Int? by ParseAttributeDelegate()

    var dateSchedule: Date? by ParseAttributeDelegate()

    var datePickup: Date? by ParseAttributeDelegate()


    constructor(
        items: List<OrderItem>,
        comment: String?,
        coupon: String?,
        costCoupon: Int?,
        dateSchedule: Date?,
        datePickup: Date?,
        consumer: Consumer?,
        consumerAddress: ConsumerAddress?,
        paymentMethod: PaymentMethod,
        pointSale: CustomerPointSale
    ) : this() {
        this.items = items
        this.comment = comment
        this.coupon = coupon
        this.costCoupon = costCoupon
        this.dateSchedule = dateSchedule
        this.datePickup = datePickup
        this.consumer = consumer
        this.consumerAddress = consumerAddress
        // The consumer must be non-null here despite the nullable parameter; each fetchIfNeeded
        // call may load it from the server first, so this constructor can block.
        name = consumer!!.fetchIfNeeded<Consumer>().name
        email = consumer.fetchIfNeeded<Consumer>().email
        phone = consumer.fetchIfNeeded<Consumer>().phone
        // Example: two items at price 500 with amounts 2 and 1 give 1500; the delivery cost and
        // coupon are not part of this sum.
        total = items.sumOf { it.price * it.amount }
        this.paymentMethod = paymentMethod
        this.pointSale = pointSale
        deliveryCost = pointSale.deliveryCost
        // Requires the application instance to exist when the order is built.
        platform = BelretraApp.instance!!.resources.getString(R.string.platform)
    }

    // Minutes and seconds left until the point of sale's delivery time has passed since creation.
    val remainingTime: Pair<Long, Long>
        get() {
            // Needs a saved order (createdAt) and a point of sale with a delivery time. Example:
            // 45 minutes with creation 10m30s ago gives (34, 30); 90 minutes left gives (90, 0).
            // Overdue gives (0, 0).
            val millis = TimeUnit.MINUTES.toMillis(pointSale!!.deliveryTime!!.toLong()) + createdAt.time - Date().time
            return if (millis > 0) {
                val sec = (millis / 1000) % 60
                val min = millis / 60000
                Pair(min, sec)
            } else Pair(0L, 0L)
        }

    /**
     * Rebuilt from the pair, so sub-second parts are dropped.
     */
    fun getRemainingMillis(): Long {
        val (min, sec) = remainingTime
        // Example: (34, 30) gives 2,040,000 plus 30,000, so 2,070,000 ms.
        return TimeUnit.MINUTES.toMillis(min) + TimeUnit.SECONDS.toMillis(sec)
    }

    constructor() : super()
}
