/*
 * Maps a list index to a content type by applying the wrapped function to the item at that
 * position.
 */
package com.calrivik.openassistant

class ConversationScreenDrawerContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
