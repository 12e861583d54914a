/*
 * Shows the verify layout and, on every start, a dialog built from the model-load error strings
 * that back presses and outside taps cannot close. Its single button opens a fixed web page
 * through a browsable view intent.
 */
package com.ai.face.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.ai.face.lib.R
import app.device.EventLog

class FaceCameraActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_verify)
        EventLog.recordMark("Face","Default Camera Activity")
    }

    override fun onStart() {
        super.onStart()
        // Because this runs in onStart, coming back from the browser shows the dialog again.
        AlertDialog.Builder(this).setTitle(R.string.load_model_error_tips_title)
            .setMessage(R.string.load_model_error_tips_content)
            .setCancelable(false)
            .setPositiveButton(" OK "
            ) { _, _ ->
                val viewIntent =
                    Intent("android.intent.action.VIEW")
                viewIntent.addCategory("android.intent.category.BROWSABLE")
                viewIntent.data = Uri.parse("https://project.example/home")
                this.startActivity(viewIntent)
            }.show()
    }

    override fun onResume() {
        super.onResume()
    }

}
