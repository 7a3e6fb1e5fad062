package com.jalberix.faq.presenter.fragments

import com.jalberix.faq.data.model.Faq

internal interface FaqListFragmentView {
    /**
     * Called on the main thread. Keys are the Faq ids, in list order.
     */
    fun onFaqListLoaded(faqs: Map<Int, Faq>)
}
