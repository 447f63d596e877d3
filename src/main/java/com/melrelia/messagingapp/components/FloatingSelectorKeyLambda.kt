/*
 * Maps a lazy-list index to a key by applying the item key function to the row at that index.
 */
package com.melrelia.messagingapp.components

class FloatingSelectorKeyLambda(val key: Function1<Any?, Any?>, val items: List<FloatingSelectorRow>) : Function1<Int, Any?> {

	override fun invoke(index: Int): Any? {
	      return key.invoke(items[index])
	}
}
