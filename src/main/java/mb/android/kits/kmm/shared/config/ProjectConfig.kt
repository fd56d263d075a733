/*
 * Parses the project's JSON text in one pass into settings, theme and menu, and keeps the text as
 * given. A missing required key or an unknown style makes parse throw. A menu entry of a content
 * type this app doesn't show stays in the list with a null type. The extension functions look
 * pages up by id in that menu.
 */
package mb.android.kits.kmm.shared.config

import kotlin.reflect.KClass
import mb.android.kits.kmm.shared.config.model.BaseColorTheme
import mb.android.kits.kmm.shared.config.pages.ContentType
import org.json.JSONObject

/**
 * The project's configuration, parsed from its JSON text [raw]: app settings, the colour theme and the menu of
 * pages.
 */
class ProjectConfig(
    val raw: String,
    val settings: Settings,
    val theme: Theme,
    val menu: List<MenuItem>
) {
    class Settings(val app: App)

    class App(val fmsUserId: String)

    /** The base theme with the project's colours, as "#RRGGBB" text. */
    class Theme(val style: BaseColorTheme, val toolbarColor: String, val accentColor: String)

    /**
     * contentType is null for a type this app doesn't show; for service planning it carries the
     * welcome message.
     */
    class MenuItem(val pageId: String, val title: String, val contentType: ContentType?)

    companion object {
        /**
         * getJSONObject, getJSONArray and getString throw JSONException when a key is missing, and
         * valueOf throws IllegalArgumentException for a style other than Light or Dark, so a
         * partial config fails as a whole.
         */
        fun parse(raw: String): ProjectConfig {
            val json = JSONObject(raw)
            val theme = json.getJSONObject("theme")
            val menu = json.getJSONArray("menu")
            return ProjectConfig(
                raw = raw,
                settings = Settings(App(json.getJSONObject("settings").getJSONObject("app").getString("fmsUserId"))),
                theme = Theme(
                    BaseColorTheme.valueOf(theme.getString("style")),
                    theme.getString("toolbarColor"),
                    theme.getString("accentColor")
                ),
                menu = (0 until menu.length()).map { index ->
                    val item = menu.getJSONObject(index)
                    // Each item needs pageId, title and contentType, and the menu keeps the order
                    // of the JSON array.
                    MenuItem(item.getString("pageId"), item.getString("title"), contentType(item))
                }
            )
        }

        /** A content type this app doesn't show is null. */
        private fun contentType(item: JSONObject): ContentType? = when (item.getString("contentType")) {
            "sermons" -> ContentType.Sermons
            "discoverEvents" -> ContentType.DiscoverEvents
            "discoverSermons" -> ContentType.DiscoverSermons
            "calendar" -> ContentType.Calendar
            "servicePlanning" -> ContentType.ServicePlanning(item.optString("volunteerWelcomeMessage").ifEmpty { null })
            "myAvailability" -> ContentType.MyAvailability
            "attendance" -> ContentType.Attendance
            else -> null
        }
    }
}

/**
 * If two items share a page id, the first one in the menu is returned.
 */
fun ProjectConfig.getMenuItemByPageIdOrNull(pageId: String): ProjectConfig.MenuItem? =
    menu.firstOrNull { it.pageId == pageId }

/** Whether the page [pageId] of the menu shows one of [contentTypes]. */
fun ProjectConfig.hasContentTypeByPageId(contentTypes: List<KClass<out ContentType>>, pageId: String): Boolean {
    // An unknown page id, or a page whose type this app doesn't show, never matches.
    val contentType = getMenuItemByPageIdOrNull(pageId)?.contentType ?: return false
    // isInstance lets the list name object types and the ServicePlanning class alike, so
    // ServicePlanning::class matches any welcome message.
    return contentTypes.any { it.isInstance(contentType) }
}
