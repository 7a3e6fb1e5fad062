/*
 * Lists question texts in a RecyclerView and adds one extra footer row at the end, routing taps to
 * the OnItemClick callbacks. getItemCount adds the footer slot, getItemViewType marks the last
 * position as the footer, and each holder keeps that type so that binding can choose between the
 * question text with cellClick and the footer with footerClick.
 */
package com.jalberix.faq.presenter.fragments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalberix.faq.R
import com.jalberix.faq.data.model.Faq

internal class FaqListAdapter(private val faqs: List<Faq>, val context: Context, val onClick: OnItemClick) : RecyclerView.Adapter<FaqListAdapter.ViewHolder>() {

    private val VIEW_TYPE_FOOTER = 21
    private val VIEW_TYPE_CELL = 22

    /**
     * viewType is stored so that onBindViewHolder can tell cells from the footer without
     * recomputing it from the position.
     */
    inner class ViewHolder(v: View, val viewType: Int) : RecyclerView.ViewHolder(v) {
        val tvFaq: TextView? = v.findViewById(R.id.tv_faq)
    }

    override fun getItemCount(): Int {
        // The extra position is the footer: with three faqs, positions 0 to 2 are cells and 3 is
        // the footer.
        return faqs.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqListAdapter.ViewHolder {
        val holder: ViewHolder
        if (viewType == VIEW_TYPE_CELL) {
            val view = LayoutInflater.from(context).inflate(R.layout.faq_list_item, parent, false)
            holder = ViewHolder(view, viewType)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.faq_list_footer, parent, false)
            holder = ViewHolder(view, viewType)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == faqs.size) VIEW_TYPE_FOOTER
        else VIEW_TYPE_CELL
    }

    override fun onBindViewHolder(holder: FaqListAdapter.ViewHolder, position: Int) {
        if (holder.viewType == VIEW_TYPE_CELL) {
            holder.tvFaq?.text = faqs[position].q
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Passes the Faq's id, not its position, so the receiver has to look the
                    // question up by id.
                    onClick.cellClick(faqs[position].id)
                }
            })
        } else {
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onClick.footerClick()
                }
            })
        }
    }
}
