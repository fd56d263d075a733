/*
 * Checks that applyTheme on a SearchView in a Robolectric activity tints each ImageView among its
 * nested children with the appearance's icon colour in SRC_ATOP mode. It also checks that the
 * single EditText takes the primary text and secondary hint colours, and that the view stays
 * iconified until a click opens it.
 */
package com.norrevex.genesisapp.utils

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.norrevex.FmsApplication
import com.norrevex.fmskit.utils.getNestedChildren
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchViewUtilsTest {

    @Test
    fun applyThemeColoursIconsAndTextAndATapOpensTheField() {
        val searchView = SearchView(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        searchView.applyTheme()
        val appearance = FmsApplication.appearance()
        val children = getNestedChildren(searchView)

        val icons = children.filterIsInstance<ImageView>()
        // Without this check, the forEach below would pass on a view with no icons at all.
        assertTrue(icons.isNotEmpty())
        icons.forEach { assertEquals(PorterDuffColorFilter(appearance.iconColor, PorterDuff.Mode.SRC_ATOP), it.colorFilter) }
        // single() also fails the test when the view holds no EditText or more than one.
        val field = children.filterIsInstance<EditText>().single()
        assertEquals(appearance.primaryTextColor, field.currentTextColor)
        assertEquals(appearance.secondaryTextColor, field.currentHintTextColor)

        assertTrue(searchView.isIconified)
        searchView.performClick()
        assertFalse(searchView.isIconified)
    }
}
