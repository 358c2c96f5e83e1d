package unnamed

import it.fenvivo.generic.R

/** The app's view ids and styleables: R.id and R.styleable under the names the screens use. */
typealias ViewIds = R.id
typealias Styleables = R.styleable
typealias StyleableAttrs = R.styleable
typealias ViewStyleable = R.styleable
