/*
 * Shows an optional list of Language entries as row_language cards, each with a translated name
 * and a flag image. Both come from resource ids stored in the entry. The list defaults to null,
 * yet binding and counting assert it non-null, so a list must be passed in before the RecyclerView
 * asks for items. Rows slide in from the left once each as higher positions are bound. A tap on
 * the vCont card goes to the optional IClickListener with the current adapter position.
 */
package com.lorderia.passportscanner.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.viewModels.Language
import com.lorderia.passportscanner.interfaces.IClickListener

class LanguagesAdapter(
    private val mLanguages: List<Language>? = null,
    private val mActivity: Activity,
    private val mListener: IClickListener?
) : RecyclerView.Adapter<LanguagesAdapter.LanguageViewHolder>() {

    /**
     * Starts at -1 so that row 0 animates, and moves up only. Rows bound again after scrolling
     * back are not animated.
     */
    private var lastPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        return LanguageViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_language, parent, false)
        )
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {

        val language: Language = mLanguages!![position]
        // nameResource is a string resource id. It is resolved through the activity, so the text
        // uses the app's current configuration.
        holder.itemView.findViewById<TextView>(R.id.tvLanguageName).text = mActivity.getString(language.nameResource)
        // image is a drawable resource id. ContextCompat loads it in a way that works across API
        // levels.
        holder.itemView.findViewById<ImageView>(R.id.ivLanguageFlag).setImageDrawable(ContextCompat.getDrawable(mActivity, language.image))
        setAnimation(holder.itemView, position)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_in_left)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }


    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        init {
            // The click is handled on the card, not on the whole item view. When no listener was
            // given, the tap does nothing.
            itemView.findViewById<CardView>(R.id.vCont).setOnClickListener { v ->
                if (mListener != null) {
                    mListener.itemClicked(adapterPosition, v)
                }
            }
        }

        fun clearAnimation() {
            itemView.findViewById<CardView>(R.id.vCont).clearAnimation()
        }
    }

    override fun onViewDetachedFromWindow(holder: LanguageViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.clearAnimation()
    }

    override fun getItemCount(): Int {
        // This throws a NullPointerException when the adapter was built without a language list.
        return mLanguages!!.size
    }
}
