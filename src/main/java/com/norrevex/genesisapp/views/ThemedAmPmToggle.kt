/*
 * A horizontal pair of text segments, AM and PM. init wires each tap to choose and paints the
 * current choice. A tap and setAmPm both end in show, which colours the segments again from the
 * config's theme colours. Only choose calls the listener, and only when the choice changes.
 */
package com.norrevex.genesisapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.utils.toPx

/**
 * Two segments, AM and PM, in the theme's colours; one is chosen. A tap on the other one chooses it and tells the
 * listener; [setAmPm] chooses without telling it.
 */
class ThemedAmPmToggle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    enum class Option { AM, PM }

    /**
     * Property initializers run before init, in order, and segment adds each view as it is built,
     * so AM sits left of PM.
     */
    private val amView = segment(R.string.am)
    private val pmView = segment(R.string.pm)
    /**
     * AM until setAmPm or a tap says otherwise.
     */
    private var selected = Option.AM
    private var listener: ((Option) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        amView.setOnClickListener { choose(Option.AM) }
        pmView.setOnClickListener { choose(Option.PM) }
        show()
    }

    fun setAmPm(isAm: Boolean) {
        selected = if (isAm) Option.AM else Option.PM
        show()
    }

    fun setToggleListener(listener: (Option) -> Unit) {
        this.listener = listener
    }

    private fun choose(option: Option) {
        // A tap on the segment already chosen does nothing, so the listener hears only changes.
        if (option == selected) return
        selected = option
        show()
        listener?.invoke(option)
    }

    private fun segment(text: Int) = TextView(context).apply {
        setText(text)
        gravity = Gravity.CENTER
        // 8 dp at the sides and 4 dp at top and bottom, turned into pixels with the screen
        // density.
        val padding = 8.toPx()
        setPadding(padding, padding / 2, padding, padding / 2)
    }.also { addView(it) }

    private fun show() {
        // Read on each call, so every repaint uses whatever colours the config holds then.
        val colors = Config.themeColors
        listOf(Option.AM to amView, Option.PM to pmView).forEach { (option, view) ->
            val chosen = option == selected
            view.isSelected = chosen
            // The chosen segment gets the action colour with background-coloured text; the other
            // gets the secondary button colour with primary text.
            view.setBackgroundColor(if (chosen) colors.actionColor else colors.backgroundColorForSecondaryButton)
            view.setTextColor(if (chosen) colors.backgroundColor else colors.primaryTextColor)
        }
    }
}
