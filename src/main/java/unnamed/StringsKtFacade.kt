package unnamed

import kotlin.text.StringsKt__StringsKt

/**
 * Declares no members of its own. Everything comes from StringsKt__StringsKt.
 */
open class StringsKtFacade : StringsKt__StringsKt() {
}
