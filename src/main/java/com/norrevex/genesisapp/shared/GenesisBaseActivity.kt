package com.norrevex.genesisapp.shared

import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.models.ThemeColors

/**
 * The app's activities: the theme colours in use, the up arrow in the toolbar's text colour, and the toolbar of
 * [R.layout.activity_shell_with_toolbar].
 */
open class GenesisBaseActivity : AppCompatActivity() {

    /** The theme colours of the project config in use. */
    fun appearanceInitializer(): ThemeColors = Config.themeColors

    /** The same colours as [appearanceInitializer]. */
    fun createAppearance(): ThemeColors = appearanceInitializer()

    /** The back arrow, tinted with the toolbar's text colour. */
    val upArrow: Drawable?
        get() = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)?.mutate()?.apply {
            setTint(appearanceInitializer().primaryTextColor)
        }

    /**
     * Makes the layout's [R.id.toolbar] the action bar, in the theme's colours, with [title] and an up arrow that
     * goes back. A toolbar with tabs below it ([hasTabs]) casts no shadow of its own.
     */
    fun setupToolbarWithTitle(title: String, hasTabs: Boolean) {
        val appearance = appearanceInitializer()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(appearance.toolbarBackgroundColor)
        toolbar.setTitleTextColor(appearance.primaryTextColor)
        toolbar.title = title
        toolbar.elevation = if (hasTabs) 0f else 4f
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(upArrow)
            setDisplayShowTitleEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }
}
