/*
 * An item-mapping function that ignores its input and always returns null.
 */
package com.melrelia.messagingapp.support

internal object NullItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
