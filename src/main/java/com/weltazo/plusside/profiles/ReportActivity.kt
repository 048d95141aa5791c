/*
 * Lets the user report another profile by picking a reason from a dialog, optionally adding a
 * description, and submitting. The picked reason is kept in reportReason, and submitting without
 * one only shows an alert. Submission posts a form to the signed-in user's "reportRequest" link
 * behind a progress dialog. It then shows an error alert on failure, or thanks the user and closes
 * the screen once they tap OK.
 */
package com.weltazo.plusside.profiles

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableActivity
import com.weltazo.plusside.domain.ReportReason
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import com.weltazo.plusside.utils.AlertUtils

class ReportActivity : RestartableActivity() {

    companion object {
        val TO_REPORT_PROFILE_ID_KEY:String = "com.phorest.toReportProfileId"
    }

    var reportReason:ReportReason? = null

    override fun doOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_report)
    }
    fun reportReasonClicked(view:View) {
        val reasonOptions = ArrayList<String>()
        reasonOptions.addAll(ReportReason.values().map{it.description})
        AlertUtils.showPickerDialog(this, reasonOptions) { index, value ->
            findViewById<TextView>(R.id.report_reportReason_textView).text = value
            // The index maps back to the right constant because the options were built from the
            // same values() array in the same order.
            reportReason = ReportReason.values()[index]
        }
    }

    fun reportButtonClicked(view:View) {
        if (reportReason == null) {
            AlertUtils.showTextAlert(this, getString(R.string.report_reasonRequired_title),
                    getString(R.string.report_reasonRequired_text))
        } else {
            val reportUrl = Authentication.user?.links?.get("reportRequest")!!
            // The profile id comes from the launching intent; if that extra is missing,
            // getLongExtra falls back to 0, so "0" is sent.
            val formParams = linkedMapOf<String, String>("profile_id" to intent.getLongExtra(TO_REPORT_PROFILE_ID_KEY, 0).toString(),
                    "report_reason" to reportReason!!.name,
                    "report_description" to findViewById<EditText>(R.id.report_description_editText).text.toString())

            val alert = ProgressDialog.show(this, "", "Saving Report", true)

            RestClient.postFormParamsAsync(reportUrl, null, formParams,
                    {
                        alert.dismiss()
                        AlertUtils.showTextAlert(this, "",
                                "Failed to send your report. Please check your internet connection and try again")
                    },
                    {
                        alert.dismiss()
                        AlertUtils.showTextAlert(this, "",
                                "We have received your report, thank you.", "OK", {finish()})
                    })

        }
    }
}
