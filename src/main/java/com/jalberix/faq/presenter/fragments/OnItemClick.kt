package com.jalberix.faq.presenter.fragments

/**
 * Clicks in the FAQ list: the footer, or a cell with its Faq id.
 */
internal abstract class OnItemClick {
    abstract fun footerClick()

    abstract fun cellClick(i: Int)
}
