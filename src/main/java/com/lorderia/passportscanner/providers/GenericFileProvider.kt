/*
 * Empty FileProvider subclass that inherits all behaviour from the AndroidX class.
 */
package com.lorderia.passportscanner.providers

import androidx.core.content.FileProvider

class GenericFileProvider:FileProvider()
