/*
 * When Firebase refreshes the instance ID token, the new token is logged and saved as a new
 * UnregisteredDeviceToken record in the default Realm, inside one write transaction.
 */
package com.weltazo.plusside.firebase

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import com.weltazo.plusside.realm.UnregisteredDeviceToken

import io.realm.Realm

class NotificationInstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        Log.d("NOTF", "Refreshed token: " + refreshedToken)

        // use closes the Realm instance once the transaction finishes, even if it throws.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                val unregisteredDeviceToken = UnregisteredDeviceToken()
                unregisteredDeviceToken.deviceToken = refreshedToken

                realm.copyToRealm(unregisteredDeviceToken)
            }
        }
    }
}
