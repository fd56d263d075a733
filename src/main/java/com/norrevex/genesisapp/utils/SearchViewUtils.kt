/*
 * Themes a SearchView: clicking it calls onSearchClicked, and the views returned by
 * getNestedChildren are filtered by type, so ImageViews get the icon color while EditTexts get
 * primary text and secondary hint colors.
 */
package com.norrevex.genesisapp.utils

import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.onSearchClicked
import com.norrevex.FmsApplication
import com.norrevex.fmskit.utils.getNestedChildren

/***
 * Applies the app's theme colors to a search view.
 */

fun SearchView.applyTheme(){
    setOnClickListener { onSearchClicked() }
    // Only ImageView children are tinted, and other view types are left unchanged.
    getNestedChildren(this).filterIsInstance<ImageView>().forEach {
        it.setColorFilter( FmsApplication.appearance().iconColor)
    }
    getNestedChildren(this).filterIsInstance<EditText>().forEach { editText ->
        editText.setTextColor( FmsApplication.appearance().primaryTextColor)
        editText.setHintTextColor( FmsApplication.appearance().secondaryTextColor)
    }
}
