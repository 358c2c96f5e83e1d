/*
 * The sheet's titles follow the page shown, and whether the sheet can be dismissed is fixed when
 * it is created.
 */
package unnamed

import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet that hosts child pages (ChildFragmentCallback): the page shown reports its tag
 * through screenName, and the sheet updates its titles for it.
 */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment(), HostCallbacks {

    var screenName: String? = null
        set(value) {
            field = value
            // Setting null stores it but leaves the titles as they were.
            if (value != null) updateTitles(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read once here, so a later change of isDismissible does not affect a sheet
        // already created.
        isCancelable = isDismissible()
    }
}
