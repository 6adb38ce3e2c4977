/*
 * Key function that returns null for every item, whatever its value.
 */
package com.calrivik.openassistant

object ConversationScreenNoKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
