/*
 * New listeners go first, so adding a and then b walks b, then a. remove unlinks nodes by
 * equality.
 */
package com.cleversolutions.internal

/**
 * Listeners in a linked list, walked through root and next, so that a listener may remove itself
 * while the list is walked.
 */
internal class SafeEvent<T> {
    class Node<T>(val value: T) {
        var next: Node<T>? = null
    }

    var root: Node<T>? = null
        private set

    fun add(value: T) {
        root = Node(value).also { it.next = root }
    }

    fun remove(value: T) {
        // When the root matches, only the root is removed and later duplicates stay.
        if (root?.value == value) {
            root = root?.next
            return
        }
        var node = root
        while (node != null) {
            val next = node.next
            // The removed node keeps its own next, so a walker standing on it still reaches the
            // rest of the list.
            if (next?.value == value) node.next = next?.next
            node = next
        }
    }
}
