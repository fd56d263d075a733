package com.norrevex.genesisapp.helpers

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Picasso

object ImageUtils {
    /** Loads a profile picture into [imageView], showing [placeholder] until then and when there is none. */
    fun loadProfileImage(imageView: ImageView, url: String?, @DrawableRes placeholder: Int) {
        if (url.isNullOrEmpty()) {
            imageView.setImageResource(placeholder)
            return
        }
        Picasso.get().load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }
}
