/*
 * A generic RecyclerView adapter assembled by its nested Builder, which sets the layout, items and
 * binder callback on a private instance and then hands that instance out from build. Every row
 * inflates the same layout and is filled by the binder. Clicks go to an optional listener with the
 * position the row was bound at. updateItems swaps in the whole list and redraws every row.
 */
package app.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

class ItemAdapter<T> private constructor() : RecyclerView.Adapter<ItemAdapter<T>.ViewHolder>()
{
	private var items: ArrayList<T>? = null

	private var listener: OnItemClickListener? = null

	private var layoutRes: Int? = null

	private var itemBinder: (((View, T) -> Unit))? = null

	inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
	{
		// withLayoutRes must be called before the list asks for rows, or the !! throws here.
		return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes!!, parent, false))
	}

	interface OnItemClickListener
	{
		fun onItemClick(view: View, position: Int)
	}

	fun updateItems(newValues: ArrayList<T>)
	{
		items = newValues
		notifyDataSetChanged()
	}

	fun setOnItemClickListener(onRecyclerViewItemClickListener: OnItemClickListener)
	{
		listener = onRecyclerViewItemClickListener
	}

	override fun getItemCount() = items?.size ?: 0

	@SuppressLint("RecyclerView")
	override fun onBindViewHolder(holder: ViewHolder, position: Int)
	{
		// Binding throws if items is null; with no binder set, the row keeps its plain inflated
		// layout.
		itemBinder?.invoke(holder.itemView, items?.get(position)!!)
		holder.itemView.setOnClickListener()
		{
			// The position is the one captured at bind time, not re-read when the click happens.
			listener?.onItemClick(it, position)
		}
	}

	override fun getItemViewType(position: Int): Int
	{
		return 0
	}

	class Builder<B>
	{
		private var adapter = ItemAdapter<B>()

		fun withLayoutRes(layoutRes: Int): Builder<B>
		{
			adapter.layoutRes = layoutRes
			return this
		}

		fun withItems(itemList: ArrayList<B>): Builder<B>
		{
			adapter.items = itemList
			return this
		}

		fun withItemBinder(itemBinder: (View, B) -> Unit): Builder<B>
		{
			adapter.itemBinder = itemBinder
			return this
		}

		fun build(): ItemAdapter<B>
		{
			return adapter
		}
	}
}
