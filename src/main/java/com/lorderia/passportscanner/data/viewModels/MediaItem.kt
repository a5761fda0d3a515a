/*
 * Holds a file path and display name for one media entry.
 */
package com.lorderia.passportscanner.data.viewModels

class MediaItem(filePath: String, name: String) {
    var filePath: String? = filePath
    var name: String? = name
}
