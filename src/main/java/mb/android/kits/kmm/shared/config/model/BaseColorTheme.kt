package mb.android.kits.kmm.shared.config.model

/** The base look of the app's colours: dark text on light backgrounds, or the other way round. */
enum class BaseColorTheme {
    Light,
    Dark
}
