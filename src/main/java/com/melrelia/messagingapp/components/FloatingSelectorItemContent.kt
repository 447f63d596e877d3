/*
 * Renders one lazy-list row by index as a SelectorRow, marked selected when its target id equals
 * selectedId, with choose and close callbacks bound to that id.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FloatingSelectorItemContent(val items: List<FloatingSelectorRow>, val selectedId: String, val onChoose: Function1<String, Unit>, val onCloseConversation: Function1<String, Unit>) {

	@Composable
	operator fun invoke(
	      scope: LazyItemScope,
	      index: Int,
	      ) {
	      val row = items.get(index)
		SelectorRow(
		      row = row,
		      selected = row.target.id == selectedId,
		      onClick = remember(onChoose, row) { { onChoose(row.target.id) } },
		      onCloseConversation = remember(onCloseConversation, row) { { onCloseConversation(row.target.id) } },
		)
	}
}
