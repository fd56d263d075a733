/*
 * Holds the app's parsed project config and the theme colours derived from it, and persists the
 * raw config JSON and the current menu page id in shared preferences. loadProjectConfig must run
 * before projectConfig, themeColors or getAuthTokenForFMS are used, since both properties are
 * lateinit. store saves a config's raw text and then reloads, so Config reflects what was saved.
 * clearSharedPrefsProjectConfig empties the saved text, so the next load falls back to the bundled
 * file.
 */
package com.norrevex.genesisapp.models

import android.content.Context
import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.GenesisAppApplication
import java.util.Locale
import mb.android.kits.kmm.shared.config.ProjectConfig
import mb.android.kits.kmm.shared.config.hasContentTypeByPageId
import mb.android.kits.kmm.shared.config.pages.ContentType

/**
 * Preferences file for the saved raw config; KEY_RAW_CONFIG holds the string, and an empty string
 * means none is saved.
 */
private const val PREF_PROJECT_CONFIG = "com.norrevex.ministryone61b8334848924b8ca3fcb2d9846a7074.projectconfig"
private const val KEY_RAW_CONFIG = "RAW_CONFIG"
private const val PREF_MENU_STATE = "com.norrevex.ministryone61b8334848924b8ca3fcb2d9846a7074.menustate"
private const val KEY_CURRENT_MENU_ITEM = "KEY_CURRENT_MENU_ITEM"
private const val KEY_CURRENT_MODULE = "KEY_CURRENT_MODULE"
/** The project config shipped with the app, used until one is saved. */
private const val BUNDLED_PROJECT_CONFIG = "/project_config.json"

/** The project config in use and the theme colours made from it. */
object Config {
    lateinit var projectConfig: ProjectConfig
        private set
    lateinit var themeColors: ThemeColors
        private set

    /** Reads the saved raw project config, or the shipped one when none is saved. */
    fun loadProjectConfig() {
        // The bundled resource is read from the classpath, and a missing resource throws a
        // NullPointerException.
        val raw = if (hasSavedProjectConfig()) getSharedPrefsConfigString() else
            Config::class.java.getResourceAsStream(BUNDLED_PROJECT_CONFIG)!!.bufferedReader().use { it.readText() }
        projectConfig = ProjectConfig.parse(raw)
        themeColors = ThemeColors.from(projectConfig.theme)
    }
}


private fun getSharedPrefsConfigString(): String {
    val prefs = GenesisAppApplication.getInstance().getSharedPreferences(PREF_PROJECT_CONFIG, Context.MODE_PRIVATE)
    // A missing key and a stored empty string both yield an empty result, which
    // hasSavedProjectConfig treats as nothing saved.
    return prefs.getString(KEY_RAW_CONFIG, "") ?: ""
}

fun hasSavedProjectConfig(): Boolean {
    return getSharedPrefsConfigString().isNotEmpty()
}

fun setCurrentMenuIdAsync(pageId: String) {
    val prefs = GenesisAppApplication.getInstance().getSharedPreferences(PREF_MENU_STATE, Context.MODE_PRIVATE) ?: return
    val editor = prefs.edit()
    editor.putString(KEY_CURRENT_MENU_ITEM, pageId)
    editor.commit()
}

fun setCurrentMenuId(pageId: String) {
    val prefs = GenesisAppApplication.getInstance().getSharedPreferences(PREF_MENU_STATE, Context.MODE_PRIVATE) ?: return
    val editor = prefs.edit()
    editor.putString(KEY_CURRENT_MENU_ITEM, pageId)
    editor.commit()
}

fun getCurrentMenuId(): String {
    val prefs = GenesisAppApplication.getInstance().getSharedPreferences(PREF_MENU_STATE, Context.MODE_PRIVATE)
    return prefs.getString(KEY_CURRENT_MENU_ITEM, "") ?: ""
}

fun ProjectConfig.store() {
    val prefs = GenesisAppApplication.getInstance().getSharedPreferences(PREF_PROJECT_CONFIG, Context.MODE_PRIVATE) ?: return
    val editor = prefs.edit()
    editor.putString(KEY_RAW_CONFIG, this.raw)
    editor.commit()

    // The reload reparses the raw text just saved and rebuilds themeColors from it.
    Config.loadProjectConfig()
}

fun clearSharedPrefsProjectConfig() {
    val prefs = GenesisAppApplication.getInstance().getSharedPreferences(PREF_PROJECT_CONFIG, Context.MODE_PRIVATE) ?: return
    val editor = prefs.edit()
    // Writing an empty string rather than removing the key still makes hasSavedProjectConfig
    // false; Config itself is not reloaded here.
    editor.putString(KEY_RAW_CONFIG, "")
    editor.commit()
}

fun ProjectConfig.menuItemWithoutTabLayout(): Boolean {
    val currentMenuId = getCurrentMenuId()

    // With no stored page id the result is false without consulting the config; otherwise it is
    // true only when that page's content is Sermons, DiscoverEvents, DiscoverSermons or Calendar.
    if (currentMenuId.isEmpty()) return false

    return hasContentTypeByPageId(
        listOf(
            ContentType.Sermons::class,
            ContentType.DiscoverEvents::class,
            ContentType.DiscoverSermons::class,
            ContentType.Calendar::class
        ), currentMenuId
    )
}

fun getAuthTokenForFMS(): String {
    val fmsToken = Environment.current().fmsToken
    val fmsUserId = Config.projectConfig.settings.app.fmsUserId

    // Locale.US keeps the formatting independent of the device locale; for example, token abc and
    // user id 42 give "mb2 abc:42".
    return String.format(Locale.US, "mb2 %s:%s", fmsToken, fmsUserId)
}
