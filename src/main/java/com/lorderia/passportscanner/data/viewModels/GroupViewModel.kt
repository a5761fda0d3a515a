/*
 * Holds one group's id, name and passport count, all of them mutable.
 */
package com.lorderia.passportscanner.data.viewModels

class GroupViewModel(var id: String?, var name: String?, var passportsCount: Long)
