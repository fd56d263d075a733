package androidx.appcompat.widget

/**
 * Opens the search field as a tap on the search icon does: [SearchView.onSearchClicked] is package-private, so
 * this extension, in SearchView's package, reaches it for the app's code.
 */
fun SearchView.onSearchClicked() = onSearchClicked()
