/*
 * Incoming Firebase messages are routed to background reader services by payload kind. A data
 * payload starts the delivery-report reader and a notification payload starts the message reader,
 * so a message carrying both starts both.
 */
package com.weltazo.plusside.firebase

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.weltazo.plusside.conversations.BackgroundDeliveryReportReaderService
import com.weltazo.plusside.conversations.BackgroundMessageReaderService

class NotificationMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = "MSG"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            // The intent carries no fields from the message.
            val deliveryReportReaderIntent = Intent(this, BackgroundDeliveryReportReaderService::class.java)
            startService(deliveryReportReaderIntent)
        }

        if (remoteMessage.notification != null) {
            val messageReaderIntent = Intent(this, BackgroundMessageReaderService::class.java)
            startService(messageReaderIntent)
        }
    }
}
