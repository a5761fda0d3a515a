/*
 * Supplies a FragmentPagerAdapter with two fixed pages. Page 0 uploads movements as the User
 * passed in, and page 1 uploads them as another user. Titles come from TAB_TITLES, indexed by page
 * position. The count of 2, the two-way branch in getItem and the two title entries must change
 * together.
 */
package com.lorderia.passportscanner.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.fragments.MovementsUploadCurrentUserFragment
import com.lorderia.passportscanner.fragments.MovementsUploadOtherUserFragment

class SectionsPagerAdapter(private val mContext: Context, fm: FragmentManager, private val mUser:User) :
    FragmentPagerAdapter(fm) {

    /**
     * Any position other than 0 gets the other-user fragment.
     */
    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return if (position == 0) MovementsUploadCurrentUserFragment.newInstance(mUser) else MovementsUploadOtherUserFragment.newInstance()
    }

    /**
     * The position must be 0 or 1, or the TAB_TITLES lookup throws.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return mContext.resources.getString(
            TAB_TITLES[position]
        )
    }

    override fun getCount(): Int {
        return 2
    }

    companion object {
        //here we have both uploading methods (main user / any user)
        private val TAB_TITLES = intArrayOf(
            R.string.upload_movements_using_current_user,
            R.string.upload_using_other_user
        )
    }
}
