/*
 * Shows the FAQ list screen. Creating the view builds a FaqListFragmentPresenter and asks it to
 * load data, and the presenter answers through onFaqListLoaded, which installs the adapter. Taps
 * on the documentation text, the footer row and the cells go to the host activity through
 * parentActivity.
 */
package com.jalberix.faq.presenter.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalberix.faq.R
import com.jalberix.faq.data.model.Faq

internal class FaqListFragment : BaseFragment(), FaqListFragmentView {
    private var faqListFragmentPresenter: FaqListFragmentPresenter? = null

    private var faqs: Map<Int, Faq>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.setTitle(activity?.getString(R.string.faq_title))

        val view = inflater.inflate(R.layout.fragment_list, container, false)

        view.findViewById<TextView>(R.id.tv_doc).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                parentActivity?.openHelpUrl()
            }
        })

        faqListFragmentPresenter = FaqListFragmentPresenter(this)
        // Loading starts on every view creation, and a new presenter replaces any earlier one.
        faqListFragmentPresenter?.loadFaq(activity as Activity)

        return view
    }

    override fun onFaqListLoaded(faqs: Map<Int, Faq>) {
        this.faqs = faqs

        // Needs the view to exist, so the presenter's answer must arrive while this fragment's
        // view is alive.
        view!!.findViewById<RecyclerView>(R.id.faq_list).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = FaqListAdapter(faqs.map { e -> e.value }, context, object : OnItemClick() {
                override fun footerClick() {
                    parentActivity?.sendEmail()
                }

                // i is the Faq id sent by the adapter and is used as a map key, so this works only
                // when the map is keyed by Faq id.
                override fun cellClick(i: Int) {
                    if (faqs[i] != null) {
                        parentActivity?.showDetail(faqs[i]!!)
                    }
                }
            })
        }

        view!!.findViewById<RecyclerView>(R.id.faq_list).adapter?.notifyDataSetChanged()
    }
}
