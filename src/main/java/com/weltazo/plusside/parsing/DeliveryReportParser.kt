/*
 * Parses delivery reports: besides id, created and links, it reads the sender's user id and
 * message id. Writing adds no fields, so marshalling returns the stored JSON unchanged.
 */
package com.weltazo.plusside.parsing

import com.weltazo.plusside.domain.DeliveryReport
import org.json.JSONObject

class DeliveryReportParser : BaseIdentifiableResourceParser<DeliveryReport>() {

    override fun constructResource(): DeliveryReport =
        DeliveryReport()

    override fun writeResourcePropertiesToJson(resource: DeliveryReport) {
    }

    override fun extractResourceProperties(resource: DeliveryReport, json: JSONObject) {
        resource.senderUserId = getLong("senderUserId", json)
        resource.senderMessageId = getString("senderMessageId", json)
}

}
