/*
 * Adapts an item-based content-type function to the index-based form a lazy list calls, by looking
 * up the row at that position.
 */
package com.melrelia.messagingapp.components

class FloatingSelectorContentTypeLambda(val contentType: Function1<Any?, Any?>, val items: List<FloatingSelectorRow>) : Function1<Int, Any?> {

	override fun invoke(index: Int): Any? {
	      return contentType.invoke(items[index])
	}
}
