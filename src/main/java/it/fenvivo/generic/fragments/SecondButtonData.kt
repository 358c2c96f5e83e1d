/*
 * Carries a tag, a label text and an optional Bundle of arguments through a Parcel. The write
 * order in writeToParcel (tag, text, args) must match the read order in the Parcel constructor, or
 * fields would swap.
 */
package it.fenvivo.generic.fragments

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class SecondButtonData (
        val tag: String,
        val text: String,
        val args: Bundle?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<SecondButtonData> {
        override fun createFromParcel(parcel: Parcel): SecondButtonData {
            return SecondButtonData(parcel)
        }

        override fun newArray(size: Int): Array<SecondButtonData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null string read back becomes "", so tag and text are never null after unparceling; args
     * may stay null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readBundle(Bundle::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tag)
        parcel.writeString(text)
        parcel.writeBundle(args)
    }

    override fun describeContents(): Int {
        return 0
    }
}
