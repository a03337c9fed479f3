// Stand-in for ExoPlayer 2's ExoPlaybackException (not served by any registry): the error a player reports.
package com.google.android.exoplayer2

class ExoPlaybackException : Exception()
