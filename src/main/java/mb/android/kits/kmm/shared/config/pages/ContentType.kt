package mb.android.kits.kmm.shared.config.pages

/** What a page of the project config's menu shows. */
sealed class ContentType {
    object Sermons : ContentType()
    object DiscoverEvents : ContentType()
    object DiscoverSermons : ContentType()
    object Calendar : ContentType()
    class ServicePlanning(val volunteerWelcomeMessage: String?) : ContentType()
    object MyAvailability : ContentType()
    object Attendance : ContentType()
}
