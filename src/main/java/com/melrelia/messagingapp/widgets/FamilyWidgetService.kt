/*
 * Feeds a collection widget one row per monitored child. The factory snapshots the child list from
 * FamilyWidgetStore when it is created and again on every data-set change. Each row is built by
 * FamilyWidgetProvider.row from that snapshot.
 */
package com.melrelia.messagingapp.widgets

import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/** Supplies the family widget's per-child rows. */
class FamilyWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = object : RemoteViewsFactory {
        private var children: List<WidgetChild> = emptyList()

        override fun onCreate() = onDataSetChanged()

        override fun onDataSetChanged() {
            children = FamilyWidgetStore.children(applicationContext)
        }

        override fun onDestroy() {
            children = emptyList()
        }

        override fun getCount() = children.size
        // A position outside the current snapshot yields a null view instead of throwing.
        override fun getViewAt(position: Int) = children.getOrNull(position)?.let {
            FamilyWidgetProvider.row(applicationContext, it)
        }
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount() = 1
        // Ids are plain positions, so they shift when the list reloads, which is why hasStableIds
        // reports false.
        override fun getItemId(position: Int) = position.toLong()
        override fun hasStableIds() = false
    }
}
