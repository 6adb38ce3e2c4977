/*
 * Maps a list index to a key by applying the wrapped key function to that item.
 */
package com.calrivik.openassistant

class ConversationScreenDrawerKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any?
{
    override operator fun invoke(index: Int): Any? {

        return key(items[index])
    }
}
