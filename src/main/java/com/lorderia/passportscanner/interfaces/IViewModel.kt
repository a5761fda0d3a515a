/*
 * Contract for view models that render themselves as a service string.
 */
package com.lorderia.passportscanner.interfaces

interface IViewModel {
    fun serviceFormat(): String
}
