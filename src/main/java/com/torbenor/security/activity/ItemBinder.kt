/*
 * Fills one row of the logoff-notes list from a NoteItem; LogOffActivity passes it to ItemAdapter
 * as the item binder.
 */
package com.torbenor.security.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torbenor.security.R.id as ViewIds
import model.NoteItem

/**
 * 注销须知列表中每个条目的视图绑定器。
 *
 * 绑定逻辑：
 *  - id == -1（提示条目）：隐藏图标、序号、标题和分隔视图，以较大字号显示内容
 *  - 其余（正常须知条目）：图标设为不可见，显示序号、标题、内容
 */
internal object ItemBinder : Function2<View, NoteItem, Unit> {

    /**
     * 将 [item] 的数据绑定到 [itemView] 上。
     *
     * @param itemView 当前列表项的根视图
     * @param item 当前列表项的数据
     */
    override fun invoke(itemView: View, item: NoteItem) {
        if (item.id == -1) {
            itemView.findViewById<ImageView>(ViewIds.item_icon).visibility = View.GONE
            itemView.findViewById<TextView>(ViewIds.item_index).visibility = View.GONE
            itemView.findViewById<TextView>(ViewIds.item_title).visibility = View.GONE
            itemView.findViewById<View>(ViewIds.item_divider).visibility = View.GONE
            itemView.findViewById<TextView>(ViewIds.item_content).text = item.content
            // setTextSize(float) takes scaled pixels, so the tip text is 17sp.
            itemView.findViewById<TextView>(ViewIds.item_content).textSize = 17f
        } else {
            // INVISIBLE still takes up layout space, unlike the GONE used for the tip row.
            itemView.findViewById<ImageView>(ViewIds.item_icon).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.item_index).visibility = View.VISIBLE
            // Shows the id as the row number; LogOffActivity gives notes ids from 1 upward, so the
            // first note shows "1".
            itemView.findViewById<TextView>(ViewIds.item_index).text = item.id.toString()
            itemView.findViewById<TextView>(ViewIds.item_title).text = item.title
            itemView.findViewById<TextView>(ViewIds.item_content).text = item.content
            itemView.findViewById<View>(ViewIds.item_divider).visibility = View.VISIBLE
        }
    }
}
