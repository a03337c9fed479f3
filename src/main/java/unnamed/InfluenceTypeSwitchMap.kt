package unnamed

import com.onesignal.influence.domain.OSInfluenceType

object InfluenceTypeSwitchMap {
    // Maps each influence type's ordinal to its switch case index
    @JvmField
    val WhenMappings: IntArray =
        IntArray(OSInfluenceType.values().size).apply {
            this[OSInfluenceType.DIRECT.ordinal] = 1
            this[OSInfluenceType.INDIRECT.ordinal] = 2
            this[OSInfluenceType.UNATTRIBUTED.ordinal] = 3
        }
}
