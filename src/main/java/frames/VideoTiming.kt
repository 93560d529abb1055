package frames

// Maps a time on the container's timeline to one on the video track's, which may end earlier.
class VideoTiming(private val videoDurationUs: Long, val containerDurationMs: Long) {
  fun toVideoUs(ms: Long): Long {
    require(ms in 0..containerDurationMs)
    // 1500 ms on a 1,000,000 us track gives 1,000,000.
    return (ms * 1000).coerceAtMost(videoDurationUs)
  }
}
