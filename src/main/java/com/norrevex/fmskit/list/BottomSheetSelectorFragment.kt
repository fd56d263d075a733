/*
 * Builds the sheet's list from the activity-scoped view model. onCreateView wires a vertical
 * RecyclerView and follows the header and items LiveData for the view's lifetime. The inner
 * Adapter draws each row, and a row tap goes to onItemTapped, which reports through the view model
 * and dismisses unless the sheet is to stay open. The view model must be filled with initialize
 * before the sheet's view is made, since the divider choice is read only then.
 */
package com.norrevex.fmskit.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norrevex.genesisapp.databinding.BottomSheetSelectorBinding
import com.norrevex.genesisapp.databinding.BottomSheetSelectorItemBinding

/**
 * A bottom sheet listing the items of the activity's [BottomSheetSelectorViewModel] under its header, the selected
 * one marked. A tap reports the item through [BottomSheetSelectorViewModel.itemSelectedEvent] and closes the sheet.
 */
class BottomSheetSelectorFragment<T> : BottomSheetDialogFragment() {
    /**
     * Scoped to the host activity, so this is the same instance that the opening screen filled and
     * observes for the selection.
     */
    private val viewModel: BottomSheetSelectorViewModel by activityViewModels()
    private var closing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetSelectorBinding.inflate(inflater, container, false)
        val adapter = Adapter()
        binding.bottomSheetList.layoutManager = LinearLayoutManager(requireContext())
        binding.bottomSheetList.adapter = adapter
        // Read once here, so changing showDividers later adds no divider to a sheet already on
        // screen.
        if (viewModel.showDividers) {
            binding.bottomSheetList.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        }
        viewModel.header.observe(viewLifecycleOwner) { binding.bottomSheetHeader.text = it }
        // LiveData hands a new observer its current value, so the rows appear at once from what
        // initialize set.
        viewModel.items.observe(viewLifecycleOwner) { adapter.submit(it) }
        return binding.root
    }

    private fun onItemTapped(item: BottomSheetSelectorItem<*>) {
        // A second tap while the sheet is closing reports nothing more.
        if (closing) return
        viewModel.select(item)
        if (!viewModel.keepOpenOnSelect) {
            // Set before dismiss so that taps arriving while the sheet goes away are dropped; with
            // keepOpenOnSelect it stays false and every tap reports.
            closing = true
            dismiss()
        }
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.Holder>() {
        private var items: List<BottomSheetSelectorItem<*>> = emptyList()

        fun submit(newItems: List<BottomSheetSelectorItem<*>>) {
            items = newItems
            // The whole list is replaced, so every row is rebound.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(BottomSheetSelectorItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            with(holder.binding) {
                bottomSheetItemName.text = item.name
                bottomSheetItemIcon.visibility = if (item.iconId == null) View.GONE else View.VISIBLE
                item.iconId?.let { bottomSheetItemIcon.setImageResource(it) }
                // INVISIBLE rather than GONE keeps the check's space, so names line up whether or
                // not a row is selected.
                bottomSheetItemCheck.visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE
                // Android runs no click listener on a disabled view, so a disabled row reports no
                // tap; half alpha shows it dimmed.
                root.isEnabled = item.isEnabled
                root.alpha = if (item.isEnabled) 1f else 0.5f
                root.setOnClickListener { onItemTapped(item) }
            }
        }

        inner class Holder(val binding: BottomSheetSelectorItemBinding) : RecyclerView.ViewHolder(binding.root)
    }
}
