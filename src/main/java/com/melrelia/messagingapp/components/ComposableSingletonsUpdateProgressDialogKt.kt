/*
 * Holds four composable row-content lambdas, each drawing one fixed text label, stored once in
 * this object. Callers fetch them through the accessor functions, which hand back the same
 * instance on every call rather than building a new lambda.
 */
package com.melrelia.messagingapp.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melrelia.messagingapp.ui.theme.cobalt
import com.melrelia.messagingapp.ui.theme.slate

/**
 * Singleton dei composable lambda utilizzati dal dialog di aggiornamento.
 */
object ComposableSingletonsUpdateProgressDialogKt {

    /**
     * Testo "Read full release notes".
     */
    private val releaseNotesLabel: @Composable RowScope.() -> Unit = {
        Text("Read full release notes", color = cobalt)
    }

    /**
     * Testo per il bottone "Update now".
     */
    private val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text("Update now")
    }

    /**
     * Testo per il bottone "Later".
     */
    private val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Later", color = slate)
    }

    /**
     * Testo per il bottone "Close".
     */
    private val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close", color = slate)
    }

    /**
     * Accessori che restituiscono i singleton.
     */
    fun getReleaseNotesLabel() = releaseNotesLabel

    /**
     * Returns the "Update now" label, the only one passed no color argument, so its text color
     * comes from Text's defaults.
     */
    fun getUpdateNowLabel() = updateNowLabel

    /**
     * Returns the "Later" label, drawn in slate.
     */
    fun getLaterLabel() = laterLabel

    /**
     * Returns the "Close" label, also drawn in slate.
     */
    fun getCloseLabel() = closeLabel
}
