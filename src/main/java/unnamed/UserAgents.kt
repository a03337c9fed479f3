/*
 * Holds fixed lists of desktop and mobile browser identities and draws one at random on each call.
 */
package unnamed

/**
 * Browser user agents sent with requests and playback. A call may return a different one each time;
 * callers that must send one string throughout keep the first they get.
 */
object UserAgents {
    private val desktop = listOf(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Safari/605.1.15",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0"
    )
    private val mobile = listOf(
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Mobile/15E148 Safari/604.1"
    )

    /**
     * The parameter shadows the property, hence this.mobile; true picks from the phone list.
     */
    fun random(mobile: Boolean): String = (if (mobile) this.mobile else desktop).random()

    /**
     * Always a desktop agent, drawn afresh on each call.
     */
    fun getUserAgent(): String = random(false)
}
