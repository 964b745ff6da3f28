/*
 * Holds an optional button label that defaults to null when not given.
 */
package co.dorvobex.interstitial.data

import androidx.annotation.Keep

@Keep
internal data class InterstitialButton(
    val text: String? = null,
) {
    companion object
}
