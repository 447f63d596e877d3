/*
 * Key function that returns null for every item, so lazy-list items use position-based keys.
 */
package com.melrelia.messagingapp.components

object FloatingSelectorNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
