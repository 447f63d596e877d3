package com.melrelia.messagingapp.support

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric's package manager has no signature store: this answers hasSigningCertificate from
 * the signers recorded on the installed package, as the platform does.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowSignedPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        getInternalMutablePackageInfo(packageName)?.signingInfo?.apkContentsSigners
            ?.any { it.toByteArray().contentEquals(certificate) } == true
}
