package com.norrevex.fmskit.list

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

/**
 * Activity-scoped: the screen that opens a [BottomSheetSelectorFragment] fills it with [initialize] and observes
 * [itemSelectedEvent]; the sheet reads the items from it and reports the tapped one.
 */
class BottomSheetSelectorViewModel : ViewModel() {
    private val _items = MutableLiveData<List<BottomSheetSelectorItem<*>>>(emptyList())
    val items: LiveData<List<BottomSheetSelectorItem<*>>> = _items

    private val _header = MutableLiveData("")
    val header: LiveData<String> = _header

    /** True: a tap reports the item and the sheet stays open. */
    var keepOpenOnSelect = false
        private set

    /** True: a divider between the rows. */
    var showDividers = false
        private set

    private val _itemSelectedEvent = SelectionEvent<BottomSheetSelectorItem<*>>()

    /** The tapped item, delivered once to each observer present when it is tapped (never replayed). */
    val itemSelectedEvent: LiveData<BottomSheetSelectorItem<*>> = _itemSelectedEvent

    fun initialize(
        items: List<BottomSheetSelectorItem<*>>,
        header: String,
        keepOpenOnSelect: Boolean = false,
        showDividers: Boolean = false
    ) {
        this.keepOpenOnSelect = keepOpenOnSelect
        this.showDividers = showDividers
        _header.value = header
        _items.value = items
    }

    fun select(item: BottomSheetSelectorItem<*>) {
        _itemSelectedEvent.setValue(item)
    }
}

/** LiveData that gives a new observer none of the values set before it observed. */
class SelectionEvent<T> : MutableLiveData<T>() {
    private var count = 0

    override fun setValue(value: T) {
        count++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val seen = count
        super.observe(owner) { if (count > seen) observer.onChanged(it) }
    }
}
