package com.melrelia.messagingapp.screens

private class ItemsContentType2(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read but no content type is assigned
        items[index]
        // A null type puts every item in one shared reuse pool.
        return null
    }
}
