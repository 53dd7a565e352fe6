/*
 * Checks a downloaded candidate package against the expected manifest and the installed app. It
 * throws IllegalArgumentException with a localized message at the first rule that fails.
 */
package com.belvetec.ang.update

import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText

object UpdatePackagePolicy {
    fun validate(
        expected: UpdateManifest,
        installedPackage: String,
        installedVersion: Long,
        candidatePackage: String,
        candidateVersion: Long,
        candidateName: String?,
        candidateMinSdk: Int,
        deviceSdk: Int,
        installedSigners: Set<String>,
        candidateSigners: Set<String>,
    ) {
        require(candidatePackage == installedPackage && expected.packageName == installedPackage) {
            AppText.text(R.string.pro1_text_39887a87aa)
        }
        // The candidate must equal the manifest code exactly and also be strictly newer than the
        // installed version.
        require(candidateVersion == expected.versionCode && candidateVersion > installedVersion) {
            AppText.text(R.string.pro1_text_d484dd0ed2)
        }
        require(candidateName == expected.versionName) {
            AppText.text(R.string.pro1_text_4f14eaaf2c)
        }
        require(candidateMinSdk <= deviceSdk && candidateMinSdk == expected.minSdk) {
            AppText.text(R.string.pro1_text_ed9df35db8)
        }
        // Set equality ignores order, and an empty installed set is rejected, so two empty sets
        // never pass.
        require(installedSigners.isNotEmpty() && candidateSigners == installedSigners) {
            AppText.text(R.string.pro1_text_ed8bb1dc13)
        }
    }
}
