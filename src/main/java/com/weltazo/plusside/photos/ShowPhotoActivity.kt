/*
 * Shows one photo: the image URL comes in the launching intent under URL_KEY and Picasso loads it,
 * scaled to fill the view and cropped around its center.
 */
package com.weltazo.plusside.photos

import android.os.Bundle
import android.widget.ImageView

import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableActivity
import com.squareup.picasso.Picasso

class ShowPhotoActivity : RestartableActivity() {
    companion object {
        /**
         * Callers put the photo URL under this key in the launching intent.
         */
        val URL_KEY = "com.phorest.url"
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_show_photo)

        val url = intent.getStringExtra(URL_KEY)

        Picasso
                .with(this)
                .load(url)
                .fit()
                .centerCrop()
                .into(findViewById(R.id.showPhoto_imageView) as ImageView)
    }
}
