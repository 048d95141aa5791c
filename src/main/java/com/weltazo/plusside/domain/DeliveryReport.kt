/*
 * Resource naming a sent message by its sender's user id and sender message id.
 */
package com.weltazo.plusside.domain

class DeliveryReport : BaseIdentifiableResource() {
    var senderUserId: Long? = null
    var senderMessageId: String? = null
}
