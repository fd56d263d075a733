package mb.utils

object FuzzyStringMatcher {
    /**
     * Whether [text] holds the letters of [query] in their order, not necessarily side by side, ignoring case and
     * the query's spaces: "grp yth" matches "Group Youth". A blank query matches everything.
     */
    fun match(query: String, text: String): Boolean {
        var position = 0
        for (char in query.lowercase()) {
            if (char.isWhitespace()) continue
            position = text.lowercase().indexOf(char, position)
            if (position < 0) return false
            position++
        }
        return true
    }
}
