package mb.android.kits.sccrm.network.moshi

/** Ids a permission covers: [all] of them (the server's "ALL"), or just [values]. */
data class CoercedLongArray(
    val all: Boolean = false,
    val values: List<Long> = emptyList()
) {
    fun notEmpty(): Boolean = all || values.isNotEmpty()
}
