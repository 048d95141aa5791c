/*
 * Polls the server for delivery reports newer than the locally stored cursor, marks the matching
 * sent messages as delivered in Realm, then acknowledges the reports up to the newest one
 * processed. doOnHandleIntent reads or creates the single ReceivedMessageState row, whose
 * lastReceivedDeliveryReportId is the fetch cursor. markMessagesDelivered updates the messages and
 * advances that cursor in one transaction, and only after the commit does
 * acknowledgeDeliveryReports post the new cursor back. A failed fetch or local update reschedules
 * the intent, while a failed acknowledgement is only logged.
 */
package com.weltazo.plusside.conversations

import android.content.Intent
import android.util.Log

import com.google.common.collect.ImmutableMultimap
import com.weltazo.plusside.domain.DeliveryReport
import com.weltazo.plusside.intent.RetryableIntentService
import com.weltazo.plusside.parsing.DeliveryReportParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.realm.Message
import com.weltazo.plusside.realm.ReceivedMessageState
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient

import io.realm.Realm

/**
 * This service reads delivery reports to determine the delivery status of previously sent messages. It marks
 * delivered messages as delivered in the client Realm.
 */
class BackgroundDeliveryReportReaderService : RetryableIntentService("BackgroundDeliveryReportReader") {

    /**
     * Retry settings passed to RetryableIntentService: 30 attempts, 30000 ms (30 s) apart.
     */
    override val maxRetries: Int
        get() = 30

    override val retryDelayMillis: Long
        get() = 30000

    override fun doOnHandleIntent(intent: Intent?) {
        val deliveryReportsLink = Authentication.user!!.links!!["deliveryReports"]!!
        val deliveryReportListParser = ResourceListParser(DeliveryReportParser())

        val realm = Realm.getDefaultInstance()
        realm.use {
            var receivedMessageState = realm.where(ReceivedMessageState::class.java).findFirst()
            // On the first run there is no state row yet, so one is created and the cursor starts
            // at whatever a new ReceivedMessageState holds.
            if (receivedMessageState == null) {
                realm.executeTransaction {
                    receivedMessageState = realm.copyToRealm(ReceivedMessageState())
                }
            }

            // The cursor goes out as last_read_report_id and only page 0 of up to 100 reports is
            // requested, so a larger backlog needs another run after the cursor advances.
            val lastReceivedDeliveryReportId = receivedMessageState!!.lastReceivedDeliveryReportId
            val queryParams = ImmutableMultimap.builder<String, String>()
                    .put("last_read_report_id", lastReceivedDeliveryReportId.toString())
                    .put("page", "0")
                    .put("size", "100")
                    .build()

            try {
                val deliveryReportResourceList = RestClient.getResourceSync(deliveryReportsLink, queryParams, deliveryReportListParser)
                // This also guards markMessagesDelivered, which reads the last element of the list
                // and would throw on an empty one.
                if (deliveryReportResourceList.resources.isNotEmpty()) {
                    markMessagesDelivered(realm, deliveryReportResourceList.resources)
                }
            } catch (e: Exception) {
                // Any exception from the fetch, parsing or Realm update reschedules the same
                // intent; the cursor only moves when the transaction commits, so a retry asks for
                // the same reports.
                scheduleRetry(intent!!)
            }
        }
    }

    private fun markMessagesDelivered(realm: Realm, deliveryReports: List<DeliveryReport>) {
        // Set inside the transaction lambda and read after the commit, so the acknowledgement goes
        // out only once the local update is saved.
        var lastReceivedDeliveryReportId: Long = 0

        realm.executeTransaction {
            deliveryReports.forEach { deliveryReport ->
                val deliveredMessage = realm.where(Message::class.java)
                        .equalTo("senderMessageId", deliveryReport.senderMessageId)
                        .findFirst()
                // Reports whose senderMessageId matches no local Message are skipped, but they
                // still count toward the new cursor.
                deliveredMessage?.setDelivered()
            }

            val receivedMessageState = realm.where(ReceivedMessageState::class.java).findFirst()
            // The id of the last report in the page becomes the new cursor; with ids 41, 42, 45 it
            // becomes 45 and the acknowledgement is sent with to_report_id=45.
            val lastDeliveryReport = deliveryReports.get(deliveryReports.size - 1)
            receivedMessageState.lastReceivedDeliveryReportId = lastDeliveryReport.id
            lastReceivedDeliveryReportId = receivedMessageState.lastReceivedDeliveryReportId
        }

        acknowledgeDeliveryReports(lastReceivedDeliveryReportId)
    }

    fun acknowledgeDeliveryReports(toDeliveryReportId: Long) {
        val formParams = linkedMapOf(
                "to_report_id" to toDeliveryReportId.toString())
        // Exceptions are logged and swallowed here, so the local cursor stays advanced even when
        // the server never receives the acknowledgement.
        val deliveryReportAcknowledgementLink = Authentication.user!!.links!!["deliveryReportAcknowledgement"]!!

        try {
            RestClient.postFormParamsSync(deliveryReportAcknowledgementLink, null, formParams)
        } catch (e: Exception) {
            Log.e("Delivery", "Failed to ack delivery reports", e)
        }

    }
}
