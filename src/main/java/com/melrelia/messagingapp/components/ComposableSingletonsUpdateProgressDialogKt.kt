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
    private val lambda_947546769: @Composable RowScope.() -> Unit = {
        Text("Read full release notes", color = cobalt)
    }

    /**
     * Testo per il bottone "Update now".
     */
    private val lambda_547883783: @Composable RowScope.() -> Unit = {
        Text("Update now")
    }

    /**
     * Testo per il bottone "Later".
     */
    private val lambda_1896333452: @Composable RowScope.() -> Unit = {
        Text("Later", color = slate)
    }

    /**
     * Testo per il bottone "Close".
     */
    private val lambda_2029618449: @Composable RowScope.() -> Unit = {
        Text("Close", color = slate)
    }

    /**
     * Accessori che restituiscono i singleton.
     */
    fun `getLambda$947546769$app`() = lambda_947546769

    /**
     * Returns the "Update now" label, the only one passed no color argument, so its text color
     * comes from Text's defaults.
     */
    fun `getLambda$_547883783$app`() = lambda_547883783

    /**
     * Returns the "Later" label, drawn in slate.
     */
    fun `getLambda$1896333452$app`() = lambda_1896333452

    /**
     * Returns the "Close" label, also drawn in slate.
     */
    fun `getLambda$2029618449$app`() = lambda_2029618449
}
