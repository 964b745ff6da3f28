/*
 * Declares an empty marker interface, kept from code shrinking by @Keep.
 */
package co.dorvobex.interstitial

import androidx.annotation.Keep

@Keep
interface Interstitial
