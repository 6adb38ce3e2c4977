package com.calrivik.openassistant

/**
 * Returns null for every item, so no item gets an explicit key.
 */
object ConversationScreenNoKey : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        return null
    }
}
