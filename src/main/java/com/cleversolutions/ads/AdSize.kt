/*
 * A width and height pair that is compared by its values.
 */
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int)
