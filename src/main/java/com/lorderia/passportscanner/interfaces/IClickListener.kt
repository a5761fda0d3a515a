/*
 * Callback for list item clicks, with or without passport number and id.
 */
package com.lorderia.passportscanner.interfaces

import android.view.View

interface IClickListener {
    fun itemClicked(position: Int, view: View)
    fun itemClicked(position: Int, view: View, passportNumber: String, id: String)
}
