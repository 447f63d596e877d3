package com.melrelia.messagingapp.screens

private class ItemsContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read but no content type is assigned
        items[index]
        return null
    }
}
