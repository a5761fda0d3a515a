/*
 * Request body that wraps a single string under the key Body.
 */
package com.lorderia.passportscanner.webServices.params

class EncryptedParam(var Body: String)
