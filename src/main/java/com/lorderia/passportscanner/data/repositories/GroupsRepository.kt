/*
 * Reads and changes Group records in the default Realm, opening and closing an instance on each
 * call. getGroups builds view models that carry a count of passports whose groupId matches the
 * group, and deleteGroup also removes those passports and their files. Every method catches
 * exceptions, logs them through FirebaseErrorEventLog and falls back to a list, null or no change.
 */
package com.lorderia.passportscanner.data.repositories

import android.app.Activity
import android.content.Context
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.entities.Group
import com.lorderia.passportscanner.data.entities.Passport
import com.lorderia.passportscanner.data.viewModels.GroupViewModel
import com.lorderia.passportscanner.helpers.DateHelper
import com.lorderia.passportscanner.helpers.FilesHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import io.realm.Realm
import java.util.Date

class GroupsRepository {
    fun getGroups(): ArrayList<GroupViewModel> {
        val returnArrayList: ArrayList<GroupViewModel> = arrayListOf()
        try {
            Realm.getDefaultInstance().use {
                val groups = it.where(Group::class.java).findAll()
                groups?.forEach { group ->
                    val passportCount = it.where(Passport::class.java).equalTo("groupId", group.id).count()
                    // name is asserted non-null, so a group stored without a name throws into the
                    // catch, and the list built up to that point is returned.
                    returnArrayList.add(GroupViewModel(group.id, group.name!!, passportCount))
                }
            }
        }catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
        return returnArrayList
    }

    fun getOrCreateGroup(activity: Activity, id: String) : Group? {
        try {
            Realm.getDefaultInstance().use {
                val groupDb = it.where(Group::class.java).equalTo("id", id).findFirst()
                // copyFromRealm detaches the found group so it stays readable after use() closes
                // the Realm.
                if (groupDb != null) { return it.copyFromRealm(groupDb) } else {
                    it.beginTransaction()

                    val group = Group()
                    // The id argument is used only for the lookup; a new group is named with the
                    // localized new_group label followed by the formatted current date.
                    group.name = activity.getString(R.string.new_group) + DateHelper.formatDate(Date())!!

                    it.copyToRealmOrUpdate(group)
                    it.commitTransaction()

                    // The unmanaged group built here is returned, not the managed copy made by
                    // copyToRealmOrUpdate.
                    return group
                }
            }
        }catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
        return null
    }

    fun deleteGroup(context: Context, id: String) {
        try {
            Realm.getDefaultInstance().use {
                val group = it.where(Group::class.java).equalTo("id", id).findFirst()
                group?.let { groupDb ->
                    val passportsToDelete = it.where(Passport::class.java).equalTo("groupId", groupDb.id).findAll()
                    it.beginTransaction()
                    // Each passport's files are deleted before its record, all inside the one
                    // transaction that also removes the group.
                    passportsToDelete.forEach { passport -> FilesHelper().deletePassport(context, passport); passport.deleteFromRealm() }
                    groupDb.deleteFromRealm()
                    it.commitTransaction()
                }
            }
        }catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }

    fun updateName(mGroupId: String, mNewName: String) {
        try {
            Realm.getDefaultInstance().use {
                val group = it.where(Group::class.java).equalTo("id", mGroupId).findFirst()
                // An unknown id changes nothing and opens no transaction.
                group?.let { groupDB ->
                    it.beginTransaction()
                    groupDB.name = mNewName
                    it.commitTransaction()
                }
            }
        }catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }
}
