// Stand-in for ExoPlayer 2's TransferListener (not served by any registry): told about data transfers.
package com.google.android.exoplayer2.upstream

interface TransferListener
