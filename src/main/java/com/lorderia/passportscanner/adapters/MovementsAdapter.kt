package com.lorderia.passportscanner.adapters

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.viewModels.MovementViewModel
import com.lorderia.passportscanner.interfaces.IClickListener
import com.lorderia.passportscanner.utils.Constants.PassportStatus

class MovementsAdapter(
    private val mMovements: ArrayList<MovementViewModel>,
    private val mActivity: Activity,
    private val mListener: IClickListener?
) : RecyclerView.Adapter<MovementsAdapter.MovementViewHolder>() {

    private var lastPosition = -1

    //will be used to get the passports images to load them into the image views
    private val filesPath = ContextWrapper(mActivity.applicationContext).getDir(
        "movement",
        Context.MODE_PRIVATE
    ).absolutePath

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovementViewHolder {
        return MovementViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_passport, parent, false))
    }

    override fun onBindViewHolder(holder: MovementViewHolder, position: Int) {

        val movement: MovementViewModel = mMovements[position]
        // The stored status must be the value of a PassportStatus entry, or valueOf throws.
        val status = PassportStatus.valueOf(movement.status)

        //reset the status icon before binding
        holder.itemView.findViewById<ImageView>(R.id.iv_movement_status).setImageDrawable(null)

        //only matched / not matched movements get a status icon
        if (status == PassportStatus.Matched || status == PassportStatus.NotMatched) {
            // Matched gets the success check and NotMatched the fail check. Any other status keeps
            // the cleared image, so a reused row never shows the previous row's icon.
            holder.itemView.findViewById<ImageView>(R.id.iv_movement_status).setImageDrawable(mActivity.getResources().getDrawable(if (status == PassportStatus.Matched) R.drawable.ic_check_success else R.drawable.ic_check_fail))
        }
        // The portrait is loaded by Glide from filesPath plus the file name. The load runs
        // asynchronously into iv_personal_image.
        holder.itemView.findViewById<TextView>(R.id.tv_passport_number).text =movement.passportNumber
        holder.itemView.findViewById<TextView>(R.id.tv_full_name).text =movement.fullName
        //Glide lets us to use files and not only URLs.
        Glide.with(mActivity).load("${filesPath}/${movement.PassportImage}").into(holder.itemView.findViewById<ImageView>(R.id.iv_personal_image))

        setAnimation(holder.itemView, position)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // Same slide-in rule as the other lists: each position animates at most once, while
        // scrolling down.
        if (position > lastPosition) {
            val animation =
                AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_in_left)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }


    inner class MovementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        override fun onClick(view: View?) {
            if (mListener != null && view != null) {
                // Only the delete button reports to the listener, and not for a row being removed.
                // It passes the passport number and movement id, and passportNumber must not be
                // null here.
                if (view.id == R.id.ib_delete && adapterPosition != RecyclerView.NO_POSITION) {
                    val movement = mMovements[adapterPosition]
                    mListener.itemClicked(adapterPosition, view, movement.passportNumber!!, movement.id)
                }
            }
        }

        init {
            // Only ib_delete is registered, so tapping elsewhere on the row does nothing.
            itemView.findViewById<ImageButton>(R.id.ib_delete).setOnClickListener(this)
        }

        fun clearAnimation() {
            itemView.findViewById<CardView>(R.id.vCont).clearAnimation()
        }
    }
    override fun onViewDetachedFromWindow(holder: MovementViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.clearAnimation()
    }

    override fun getItemCount(): Int {
        return mMovements.size
    }
}
