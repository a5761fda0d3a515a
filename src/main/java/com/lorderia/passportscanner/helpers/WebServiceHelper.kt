/*
 * Sends the app's HTTP calls through OkHttp, with each call timed by the Firebase Performance
 * wrapper, and turns the reply into a ServiceResult holding the body text and a status code.
 * doLogin posts form-encoded credentials. The generic doPost sends JSON with the verb the request
 * names. The two multipart doPost overloads upload a Param field plus PNG files read from the
 * app's private passports or movement directories. On a 401 the three doPost variants sign in
 * again through doLogin, store the new login with UsersRepository and repeat the call with the
 * fresh token. Every method catches any exception, reports it to FirebaseErrorEventLog and returns
 * an empty ServiceResult.
 */
package com.lorderia.passportscanner.helpers

import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import com.lorderia.passportscanner.data.viewModels.ServiceResult
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.webServices.requests.BaseRequest
import com.lorderia.passportscanner.webServices.requests.LoginRequest
import com.lorderia.passportscanner.webServices.requests.UploadGroupRequest
import com.lorderia.passportscanner.webServices.requests.UploadMovementsRequest
import com.lorderia.passportscanner.webServices.responses.LoginResponse
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Keeps no state between calls besides the log tag; each method builds its own OkHttpClient with
 * its own timeouts.
 */
class WebServiceHelper {
  private val tag = "ServicePost"

  /**
   * Posts req.data form-url-encoded to the URL held in the string resource req.serviceUrl, and
   * returns the body with the raw status code, whatever it is, so callers must check the
   * ServiceResult for success. The write timeout is 2 minutes here, against 15 in the other
   * methods.
   */
  fun doLogin(req: LoginRequest, context: Context): ServiceResult {
    try {
      val okHttpClient = OkHttpClient.Builder()
          .connectTimeout(1, TimeUnit.MINUTES)
          .writeTimeout(2, TimeUnit.MINUTES)
          .readTimeout(1, TimeUnit.MINUTES).build()
      val body = RequestBody.create(FORM_URL_ENCODED, req.data)
      val builder = Request.Builder().url(context.getString(req.serviceUrl)).post(body)
      val response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(builder.build()))
      Log.wtf(Constants.APP_TAG, "" + response.code)
      // body!! throws if the response has no body; the catch then runs and the caller gets an
      // empty ServiceResult.
      val result = response.body!!.string()
      return ServiceResult(result, response.code)
    }
    catch (e: Exception) {
      FirebaseErrorEventLog.saveEventLog(e)
    }
    // Reached only after an exception was caught, so no server data is returned.
    return ServiceResult()
  }

  /**
   * Sends a JSON request using req.httpMethod; isLoginRequest leaves out the bearer header and the
   * logging of the request and response bodies. isRetry defaults to false and is set only by this
   * method's own recursive call in the 401 branch.
   */
  fun doPost(req: BaseRequest, isLoginRequest: Boolean, context: Context, scope: String, isRetry: Boolean = false): ServiceResult {
    try {
      Log.v(tag, context.getString(req.serviceUrl))
      if (!isLoginRequest) {
        Log.v(tag, req.data)
      }
      val okHttpClient = OkHttpClient.Builder()
          .connectTimeout(1, TimeUnit.MINUTES)
          .writeTimeout(15, TimeUnit.MINUTES)
          .readTimeout(2, TimeUnit.MINUTES).build()
      // The JSON body is built for every verb, but Get discards it while Delete sends it.
      val body = RequestBody.create(JSON, req.data)
      var builder = Request.Builder()
      when (req.httpMethod) {
        Constants.HttpMethods.Get -> builder = builder.url(context.getString(req.serviceUrl)).get()
        Constants.HttpMethods.Post -> builder = builder.url(context.getString(req.serviceUrl)).post(body)
        Constants.HttpMethods.Put -> builder = builder.url(context.getString(req.serviceUrl)).put(body)
        Constants.HttpMethods.Patch -> builder = builder.url(context.getString(req.serviceUrl)).patch(body)
        Constants.HttpMethods.Delete -> builder = builder.url(context.getString(req.serviceUrl)).delete(body)
      }
      if (!isLoginRequest) {
        builder.addHeader("Authorization", "Bearer " + req.accessToken)
      }

      val response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(builder.build()))
      Log.wtf(Constants.APP_TAG, "" + response.code)
      // Unauthorized: log in again with the stored credentials and retry once
      if (response.code == 401 && !isRetry) {
        // Credentials come from the stored logged-in user; if none is stored, or its name or
        // password is null, the !! throws, the catch runs and an empty ServiceResult is returned.
        val loggedUser = UsersRepository().getLoggedUser()
        val request = LoginRequest()
        request.model = LoginViewModel(loggedUser!!.userName!!, loggedUser.password!!)
        val loginResult = doLogin(request, context)
        // If the re-login fails or its response is not a success, control falls through and the
        // original 401 body and code are returned.
        if (loginResult.isSuccess) {
          val loginResponse = if (loginResult.isSuccess)
            LoginResponse(loginResult.result)
          else
            LoginResponse()

          if (loginResponse.isSuccess) {
            UsersRepository().saveLoginInfo(loginResponse)
            // The retry carries the new token, and ends after this one sign-in.
            req.accessToken = loginResponse.user.accessToken
            // The first response's body is never read, so it is closed here to release its
            // connection before the retry opens another.
            response.close()
            // isLoginRequest is passed as false, so the retry always sends the Authorization
            // header and logs the request data.
            return doPost(req, false, context, scope, true)
          }
        }
      }
      // The body is read once; OkHttp's string() also closes it.
      val result = response.body!!.string()
      if (!isLoginRequest) {
        Log.v(tag, result)
      }
      return ServiceResult(result, response.code)
    }
    catch (e: Exception) {
      FirebaseErrorEventLog.saveEventLog(e)
    }
    return ServiceResult()
  }

  /**
   * Uploads a passport group as multipart: a Param part with req.data and, for each passport,
   * optional full and portrait PNGs governed by two shared-preference flags.
   */
  fun doPost(req: UploadGroupRequest, context: Context, user: User): ServiceResult {
    try {
      val mediaType = "image/png".toMediaTypeOrNull()
      val okHttpClient = OkHttpClient.Builder()
          .connectTimeout(1, TimeUnit.MINUTES)
          .writeTimeout(15, TimeUnit.MINUTES)
          .readTimeout(2, TimeUnit.MINUTES).build()
      val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
      val uploadPassportImage = SharedPrefHelper.getSharedBoolean(context, Constants.UPLOAD_PASSPORT_IMAGE)
      val uploadPortraitImage = SharedPrefHelper.getSharedBoolean(context, Constants.UPLOAD_PASSPORT_PORTRAIT)
      // When the matching upload flag is off, image names are cleared on each passport model
      // itself before req.data is added, so the request object stays changed afterwards.
      for (model in req.mPassports!!.Passports) {
        model.FullImageFileName = if (uploadPassportImage) model.FullImageFileName else null
        model.PortraitImageFileName = if (uploadPortraitImage) model.PortraitImageFileName else null
      }
      builder.addFormDataPart("Param", req.data)

      val cw = ContextWrapper(context.applicationContext)
      val directory = cw.getDir("passports", Context.MODE_PRIVATE)
      for (model in req.mPassports!!.Passports) {
        // Image files are found by id in the private passports directory; for example, id 42 gives
        // 42-full.png and 42-portrait.png. Each part uses the model's file name as both the field
        // name and the file name.
        val fullImageFile = File(directory, "${model.id}-full.png")
        val portraitImageFile = File(directory, "${model.id}-portrait.png")

        // The flag alone decides whether a file is attached; with the flag on and a null file
        // name, the !! throws and the whole upload returns an empty result.
        if (uploadPassportImage) {
          builder.addFormDataPart(model.FullImageFileName!!, model.FullImageFileName!!,
              RequestBody.create(mediaType, fullImageFile))
        }
        if (uploadPortraitImage) {
          builder.addFormDataPart(model.PortraitImageFileName!!, model.PortraitImageFileName!!,
              RequestBody.create(mediaType, portraitImageFile))
        }
      }
      val requestBody = builder.build()
      // use closes the response on every exit, including the returns inside the block.
      FirebasePerfOkHttpClient.execute(okHttpClient.newCall(Request.Builder()
          .addHeader("Authorization", "Bearer " + user.accessToken)
          .url(context.getString(req.serviceUrl)).post(requestBody).build())).use { response ->
        val res = response.body!!.string()
        Log.v(tag, res)

        // Unauthorized: log in again and retry with the refreshed user
        if (response.code == 401) {
          val request = LoginRequest()
          request.model = LoginViewModel(user.userName!!, user.password!!)
          val loginResult = doLogin(request, context)
          if (loginResult.isSuccess) {
            val loginResponse = if (loginResult.isSuccess)
              LoginResponse(loginResult.result)
            else
              LoginResponse()

            if (loginResponse.isSuccess)
              UsersRepository().saveLoginInfo(loginResponse)

            return doPost(req, context, loginResponse.user)
          }
        }
        // Any non-2xx status becomes 500 and any 2xx becomes 200, so a 404, for example, is
        // reported as 500; a 401 whose re-login failed also ends here as 500.
        return if (!response.isSuccessful) ServiceResult(res, 500) else ServiceResult(res, 200)
      }
    }
    catch (e: Exception) {
      FirebaseErrorEventLog.saveEventLog(e)
    }
    return ServiceResult()
  }

  /**
   * Uploads movements the same way, but attaches each of the four images only when its file exists
   * in the private movement directory; for example, id 9 looks for 9.png, 9-visa.png, 9-stamp.png
   * and 9-ticket.png.
   */
  fun doPost(req: UploadMovementsRequest, context: Context, user: User): ServiceResult {
    try {
      val mediaType = "image/png".toMediaTypeOrNull()
      val okHttpClient = OkHttpClient.Builder()
          .connectTimeout(1, TimeUnit.MINUTES)
          .writeTimeout(15, TimeUnit.MINUTES)
          .readTimeout(2, TimeUnit.MINUTES).build()
      val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
      builder.addFormDataPart("Param", req.data)

      val cw = ContextWrapper(context.applicationContext)
      val directory = cw.getDir("movement", Context.MODE_PRIVATE)
      for (model in req.movements!!.Movements) {
        val passportImageFile = File(directory, "${model.id}.png")
        val visaImageFile = File(directory, "${model.id}-visa.png")
        val stampImageFile = File(directory, "${model.id}-stamp.png")
        val ticketImageFile = File(directory, "${model.id}-ticket.png")

        // The model's image name is asserted non-null only when its file is present; a present
        // file with a null name throws and the upload returns an empty result.
        if (passportImageFile.exists()) {
          builder.addFormDataPart(model.PassportImage!!, model.PassportImage!!,
              RequestBody.create(mediaType, passportImageFile))
        }
        if (visaImageFile.exists()) {
          builder.addFormDataPart(model.VisaImage!!, model.VisaImage!!,
              RequestBody.create(mediaType, visaImageFile))
        }
        if (stampImageFile.exists()) {
          builder.addFormDataPart(model.StampImage!!, model.StampImage!!,
              RequestBody.create(mediaType, stampImageFile))
        }
        if (ticketImageFile.exists()) {
          builder.addFormDataPart(model.TicketImage!!, model.TicketImage!!,
              RequestBody.create(mediaType, ticketImageFile))
        }
      }
      val requestBody = builder.build()
      FirebasePerfOkHttpClient.execute(okHttpClient.newCall(Request.Builder()
          .addHeader("Authorization", "Bearer " + user.accessToken)
          .url(context.getString(req.serviceUrl)).post(requestBody).build())).use { response ->
        val res = response.body!!.string()
        Log.v(tag, res)

        // Unauthorized: log in again and retry with the refreshed user
        if (response.code == 401) {
          val request = LoginRequest()
          request.model = LoginViewModel(user.userName!!, user.password!!)
          val loginResult = doLogin(request, context)
          if (loginResult.isSuccess) {
            val loginResponse = if (loginResult.isSuccess)
              LoginResponse(loginResult.result)
            else
              LoginResponse()

            if (loginResponse.isSuccess)
              UsersRepository().saveLoginInfo(loginResponse)

            // Same re-login and retry as the group upload, reusing this request with the refreshed
            // user's token.
            return doPost(req, context, loginResponse.user)
          }
        }
        return if (!response.isSuccessful) ServiceResult(res, 500) else ServiceResult(res, 200)
      }
    }
    catch (e: Exception) {
      FirebaseErrorEventLog.saveEventLog(e)
    }
    return ServiceResult()
  }

  companion object {
    /**
     * Shared media types for the JSON and form-encoded bodies; both strings are well-formed, so
     * toMediaTypeOrNull yields non-null values.
     */
    private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    private val FORM_URL_ENCODED = "application/x-www-form-urlencoded; charset=utf-8".toMediaTypeOrNull()
  }
}
