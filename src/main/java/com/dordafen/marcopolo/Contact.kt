/*
 * Immutable pair of a name and phone number; data-class equality compares both.
 */
package com.dordafen.marcopolo

data class Contact(
    val name: String,
    val phoneNumber: String
)
