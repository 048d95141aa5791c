/*
 * Shows two kinds of dialog: a titled text alert with one button and an optional callback when
 * that button is pressed, and a picker over a list of strings. The picker reports the chosen index
 * and string back through its callback.
 */
package com.weltazo.plusside.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.NumberPicker
import com.weltazo.plusside.R

object AlertUtils {

    fun showTextAlert(context: Context, title: String, message: String) {
        showTextAlert(context, title, message, "OK", null)
    }

    fun showTextAlert(context: Context, title: String, message: String, buttonText: String,
                      dismissedCallback: (() -> Unit)?) {

        val builder = AlertDialog.Builder(context)
        builder
            .setMessage(message)
            .setTitle(title)
            .setCancelable(true)
            .setNegativeButton(buttonText) { dialog, _ -> 
                dialog.cancel()
                dismissedCallback?.invoke()
            }

        val alert = builder.create()
        alert.show()
    }

    fun showPickerDialog(context: Context, values: List<String>, selectionCallback: (Int, String) -> Unit) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_picker)

        val setButton = dialog.findViewById(R.id.setButton) as Button
        val cancelButton = dialog.findViewById(R.id.cancelButton) as Button
        val picker = dialog.findViewById(R.id.numberPicker) as NumberPicker
        
        picker.minValue = 0
        // The picker range is 0..size-1, so picker.value indexes straight into values: three
        // strings give 0..2.
        picker.maxValue = values.size - 1
        picker.displayedValues = values.toTypedArray()
        picker.wrapSelectorWheel = false
        
        setButton.setOnClickListener {
            dialog.dismiss()
            // The dialog is dismissed before the callback, so the callback may open another
            // dialog.
            selectionCallback.invoke(picker.value, values[picker.value])
        }
        
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
    }
}
