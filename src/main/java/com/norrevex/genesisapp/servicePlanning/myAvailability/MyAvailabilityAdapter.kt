/*
 * Renders a flat list that mixes header rows and availability rows. Layout resource IDs double as
 * view type keys, so getItemViewType and onCreateViewHolder must agree on the same two layouts.
 * Only detail rows get the click listener. setMyAvailabilityItemList replaces the whole list and
 * redraws every row.
 */
package com.norrevex.genesisapp.servicePlanning.myAvailability

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.MyAvailabilityItemBinding
import com.norrevex.genesisapp.databinding.MyAvailabilityItemHeaderBinding

class MyAvailabilityAdapter(val clickTypeItemListener: (MyAvailabilityListItem.MyAvailabilityItem) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning this directly does not notify the RecyclerView, so the rows stay stale until the
     * next refresh. setMyAvailabilityItemList both assigns and notifies.
     */
    var myAvailabilityList: List<MyAvailabilityListItem> = emptyList()

    override fun getItemViewType(position: Int): Int {
        // As a when expression with no else, these two branches must cover every subtype. A new
        // subtype needs a branch here and a matching layout case in onCreateViewHolder.
        return when (myAvailabilityList[position]) {
            is MyAvailabilityListItem.Header -> {
                R.layout.my_availability_item_header
            }

            is MyAvailabilityListItem.MyAvailabilityItem -> {
                R.layout.my_availability_item
            }
        }
    }

    override fun getItemCount(): Int {
        return myAvailabilityList.size
    }

    fun setMyAvailabilityItemList(items: List<MyAvailabilityListItem>) {
        this.myAvailabilityList = items
        // Rebinds every visible row with no item animations, whatever the size of the change.
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.my_availability_item -> {
                val viewBinding = MyAvailabilityItemBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
                MyAvailabilityDetailsViewHolder(viewBinding, clickTypeItemListener)
            }

            R.layout.my_availability_item_header -> {
                val viewBinding = MyAvailabilityItemHeaderBinding.inflate(
                    LayoutInflater.from(
                        parent.context
                    ), parent, false
                )
                MyAvailabilityHeaderViewHolder(viewBinding)
            }

            else -> {
                // Reached only if a view type comes from somewhere other than getItemViewType's
                // two layouts.
                throw IllegalArgumentException()
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MyAvailabilityHeaderViewHolder -> {
                val item = myAvailabilityList[position]
                // If the row at this position is not a header, the holder is left unbound and
                // keeps whatever it showed before.
                if(item is MyAvailabilityListItem.Header)
                {
                    holder.setItem(item)
                }
            }

            is MyAvailabilityDetailsViewHolder -> {
                val item = myAvailabilityList[position]
                if (item is MyAvailabilityListItem.MyAvailabilityItem) {
                    holder.setItem(item)
                }
            }
        }
    }
}
