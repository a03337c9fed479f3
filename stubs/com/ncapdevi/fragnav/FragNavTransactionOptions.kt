// Stand-in for FragNav's FragNavTransactionOptions (com.ncapdevi:frag-nav, not served here): the
// enter and exit animations of a tab switch.
package com.ncapdevi.fragnav

class FragNavTransactionOptions private constructor(val enterAnimation: Int, val exitAnimation: Int) {

    class Builder internal constructor() {
        private var enterAnimation = 0
        private var exitAnimation = 0

        fun customAnimations(enterAnimation: Int, exitAnimation: Int) = apply {
            this.enterAnimation = enterAnimation
            this.exitAnimation = exitAnimation
        }

        fun build() = FragNavTransactionOptions(enterAnimation, exitAnimation)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
