/*
 * Base for multipart requests: subclasses supply the files and form parameters to send, and the
 * access token starts out null.
 */
package com.lorderia.passportscanner.webServices.requests

import com.lorderia.passportscanner.data.viewModels.MediaItem
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.webServices.params.PostParam

abstract class MultipartBaseRequest(method: Constants.HttpMethods) : BaseRequest(method) {
    abstract val files: ArrayList<MediaItem>
    abstract val params: ArrayList<PostParam>
    abstract override val serviceUrl: Int

    override var accessToken: String? = null
}
