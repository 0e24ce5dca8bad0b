package com.cydezo.common.utility.extendedControls

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Base of the app's bottom sheets (add measurement or device, delete measurement).
 */
open class SHCBottomSheetDialogFragment : BottomSheetDialogFragment()
