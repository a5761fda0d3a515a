package com.lorderia.passportscanner.webServices.params

/**
 * A plain form field of a multipart request.
 */
class PostParam
