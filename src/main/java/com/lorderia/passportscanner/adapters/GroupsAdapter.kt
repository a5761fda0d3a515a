/*
 * Shows a list of GroupViewModel entries as row_group cards, each with the group name and its
 * passport count. The RecyclerView creates holders through onCreateViewHolder, fills them in
 * onBindViewHolder, and each row slides in from the left only the first time a new, higher
 * position is bound. A tap on a row's vCont card goes to the optional IClickListener with the
 * holder's current adapter position. Rows that leave the window have their holder's animation
 * cleared.
 */
package com.lorderia.passportscanner.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.viewModels.GroupViewModel
import com.lorderia.passportscanner.interfaces.IClickListener

class GroupsAdapter(
    private val mGroups: ArrayList<GroupViewModel>,
    private val mActivity: Activity,
    private val mListener: IClickListener?
) : RecyclerView.Adapter<GroupsAdapter.GroupViewHolder>() {

    /**
     * The highest position animated so far. It starts at -1 so that row 0 animates. For example,
     * once rows 0 to 7 have slid in, the value is 7, and scrolling back to row 3 binds it without
     * animating.
     */
    private var lastPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {

        return GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_group, parent, false))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group: GroupViewModel = mGroups[position]
        // The count is turned into a string first, because TextView.setText(Int) would treat the
        // number as a string resource id.
        holder.itemView.findViewById<TextView>(R.id.tv_passports_count).text =group.passportsCount.toString()
        holder.itemView.findViewById<TextView>(R.id.tv_company_name).text =group.name
        setAnimation(holder.itemView, position)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation =
                AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_in_left)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }


    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.findViewById<CardView>(R.id.vCont).setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            if (mListener != null) {
                // The view is the vCont card that fired the click, so the non-null assertion holds
                // for taps coming from the init listener.
                mListener.itemClicked(adapterPosition, view!!)
            }
        }

        fun clearAnimation() {
            itemView.findViewById<CardView>(R.id.vCont).clearAnimation()
        }

    }

    override fun onViewDetachedFromWindow(holder: GroupViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.clearAnimation()
    }

    override fun getItemCount(): Int {
        return mGroups.size
    }


}
