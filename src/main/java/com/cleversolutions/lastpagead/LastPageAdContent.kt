package com.cleversolutions.lastpagead

/** The app's own ad: its text and the link it opens. */
class LastPageAdContent(val text: String, val destinationUrl: String)
