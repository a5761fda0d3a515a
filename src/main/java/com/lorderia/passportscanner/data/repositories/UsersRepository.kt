/*
 * Keeps the signed-in user as the only row of the User table in the default Realm, so each lookup
 * takes the first User without a filter. The two-argument saveLoginInfo records a login, including
 * the typed password. The one-argument form refreshes the token, company and user name of the row
 * already stored. Failures are logged to FirebaseErrorEventLog and return null or false.
 */
package com.lorderia.passportscanner.data.repositories

import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.webServices.responses.LoginResponse

import io.realm.Realm

class UsersRepository {

    fun getLoggedUser(): User? {
        try {
            Realm.getDefaultInstance().use { realm ->
                val user = realm.where(User::class.java).findFirst()
                return if (user != null) realm.copyFromRealm(user) else null
            }
        }
        catch(e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
            return null
        }
    }

    /**
     * Counts as logged in whenever any User row exists, whatever its token holds.
     */
    fun isUserLogged(): Boolean{
        try {
            Realm.getDefaultInstance().use { realm ->
                return realm.where(User::class.java).count() > 0
            }
        }
        catch(e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
            return false
        }
    }

    fun saveLoginInfo(model: LoginViewModel, response: LoginResponse): User? {
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.beginTransaction()
                // With no stored user, the User from the response becomes the row, so its other
                // fields come from the server. Otherwise the stored row is updated in place inside
                // the transaction.
                val user = realm.where(User::class.java).findFirst() ?: response.user
                user.password = model.password
                user.userName = model.userName
                user.accessToken = response.user.accessToken
                user.umraCompanyId = response.user.umraCompanyId
                user.umraCompanyName = response.user.umraCompanyName
                val saved = realm.copyToRealmOrUpdate(user)
                realm.commitTransaction()
                return realm.copyFromRealm(saved)
            }
        }
        catch(e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
            return null
        }
    }

    /**
     * Needs a stored user: the !! throws when none exists, and the call then returns null. The
     * saved password is left unchanged, while userName is taken from the response.
     */
    fun saveLoginInfo(response: LoginResponse): User? {
        try {
            Realm.getDefaultInstance().use { realm ->
                val user = realm.where(User::class.java).findFirst()!!
                realm.beginTransaction()
                user.accessToken = response.user.accessToken
                user.umraCompanyId = response.user.umraCompanyId
                user.umraCompanyName = response.user.umraCompanyName
                user.userName = response.user.userName
                realm.copyToRealmOrUpdate(user)
                realm.commitTransaction()
                return realm.copyFromRealm(user)
            }
        }
        catch(e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
            return null
        }
    }
}
