package it.fenvivo.generic.utils

import android.content.Intent

/** True when the intent carries every one of the given extras. */
fun Intent.hasExtras(vararg keys: String): Boolean = keys.all { hasExtra(it) }
