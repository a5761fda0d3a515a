/*
 * Pairs a language name string resource with an image resource.
 */
package com.lorderia.passportscanner.data.viewModels

class Language(var nameResource: Int = 0, var image: Int = 0)
