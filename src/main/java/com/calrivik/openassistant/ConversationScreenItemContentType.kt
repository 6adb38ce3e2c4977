/*
 * Resolves a lazy list index to a content type by passing the item at that index to the wrapped
 * function.
 */
package com.calrivik.openassistant

class ConversationScreenItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any?
{
    override operator fun invoke(index: Int): Any?
    {
        return contentType(items[index])
    }
}
