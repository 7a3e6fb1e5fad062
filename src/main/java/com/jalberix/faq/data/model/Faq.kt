package com.jalberix.faq.data.model

/**
 * One question and its answer. text_id names the question in analytics whatever the language.
 */
data class Faq(val id: Int, val text_id: String, val q: String, val a: String)
