/*
 * Callback fired so listeners can react to a language change.
 */
package com.lorderia.passportscanner.interfaces

interface ILanguageChangeListener {
    fun languageChanged()
}
