/*
 * A handle for cancelling a delayed CASHandler post, which a lambda can implement.
 */
package com.cleversolutions.basement

fun interface CASJob {
    fun cancel()
}
