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
import com.lorderia.passportscanner.data.viewModels.PassportViewModel
import com.lorderia.passportscanner.interfaces.IClickListener

//adapter to handle the list of passports
class PassportsAdapter(
    private val mPassports: ArrayList<PassportViewModel>,
    private val mActivity: Activity,
    private val mListener: IClickListener?
) : RecyclerView.Adapter<PassportsAdapter.PassportViewHolder>() {

    /**
     * Highest position animated so far; -1 means nothing has been shown yet.
     */
    private var lastPosition = -1

    //will be used to get the passports images to load them into the image views
    private val filesPath = ContextWrapper(mActivity.applicationContext).getDir(
        "passports",
        Context.MODE_PRIVATE
    ).absolutePath

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PassportViewHolder {
        return PassportViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_passport, parent, false))
    }

    override fun onBindViewHolder(holder: PassportViewHolder, position: Int) {
        // portraitImageFileName is resolved inside the app-private "passports" directory. For
        // example "a.jpg" loads <passports dir>/a.jpg through Glide.
        val passport: PassportViewModel = mPassports[position]

        holder.itemView.findViewById<TextView>(R.id.tv_passport_number).text =passport.DocumentNumber
        holder.itemView.findViewById<TextView>(R.id.tv_full_name).text =passport.fullName
        //Glide lets us to use images from files, URLs or even resource ID
        Glide.with(mActivity).load("${filesPath}/${passport.PortraitImageFileName}").into(holder.itemView.findViewById<ImageView>(R.id.iv_personal_image))

        setAnimation(holder.itemView, position)
    }

    //set the slide-in-from-left animation for row items
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // A position animates only when it is greater than every earlier one. Rows rebound while
        // scrolling up appear without the slide.
        if (position > lastPosition) {
            val animation =
                AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_in_left)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }


    inner class PassportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        override fun onClick(view: View?) {
            if (mListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                // The item is looked up at click time by the current adapter position. The list
                // and its notify calls must therefore stay in step; a row being removed has none.
                val passport = mPassports[adapterPosition]
                mListener.itemClicked(adapterPosition, view!!, passport.DocumentNumber, passport.id)
            }
        }

        init {
            // Only the delete button is wired to onClick, so the listener always receives
            // ib_delete as the view.
            itemView.findViewById<ImageButton>(R.id.ib_delete).setOnClickListener(this)
        }

        fun clearAnimation() {
            itemView.findViewById<CardView>(R.id.vCont).clearAnimation()
        }
    }
    override fun onViewDetachedFromWindow(holder: PassportViewHolder) {
        // Clears the card's animation when the row is detached, before reuse.
        super.onViewDetachedFromWindow(holder)
        holder.clearAnimation()
    }

    override fun getItemCount(): Int {
        return mPassports.size
    }
}
