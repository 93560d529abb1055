/*
 * Decodes one video file forward with MediaCodec and, for each requested time, returns a small RGB
 * byte array built by reading YUV pixels at fixed normalized points. The constructor checks its
 * inputs, selects the first video track, seeks to the sync sample at or before seekMs and starts a
 * decoder that yields flexible YUV images. getFrameAt keeps decoding and holds the two most recent
 * frames, then returns whichever is nearer the target. Because the decoder never seeks back, a
 * time earlier than the held frames just gets the nearer of those two. samplePixels reuses
 * per-point plane offsets until the buffer layout changes. close releases the codec and extractor,
 * and init also calls it on any failure.
 */
package frames

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.Closeable
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds a decoded frame's presentation time in microseconds and its sampled RGB bytes.
 */
private class Frame(val timeUs: Long, val image: ByteArray)

/**
 * points holds x,y pairs in 0..1, one pair for each outputOffsets entry, and each offset starts an
 * R,G,B triple inside an outputBytes-long result.
 */
class FrameSampler(
  file: File,
  private val points: DoubleArray,
  private val outputOffsets: IntArray,
  private val outputBytes: Int,
  seekMs: Long,
  containerDurationMs: Long,
) : Closeable {
  private val timing: VideoTiming?
  private val rotation: Int
  private val videoDurationUs: Long
  private var decoder: MediaCodec? = null
  private val extractor = MediaExtractor()
  private val bufferInfo = MediaCodec.BufferInfo()
  /**
   * Byte offsets of every point in the Y, U and V planes, rebuilt only when lastLayout no longer
   * matches the current image.
   */
  private var yOffsets = IntArray(0)
  private var uOffsets = IntArray(0)
  private var vOffsets = IntArray(0)
  private var lastLayout: List<Int>? = null
  /**
   * Starts from a height-based guess at construction, then format keys from the track or a later
   * output format override it.
   */
  private var colorStandard = MediaFormat.COLOR_STANDARD_BT709
  private var fullRange = false
  private var inputEnded = false
  private var outputEnded = false
  /**
   * previousFrame and latestFrame bracket the last target time so getFrameAt can pick the closer
   * one.
   */
  private var previousFrame: Frame? = null
  private var latestFrame: Frame? = null
  private var sampledFrames = 0
  private var decodedFrames = 0
  private var requestedMs = -1L
  private var decodedTimeUs = -1L
  private val startTimeMs = SystemClock.elapsedRealtime()
  private var phase = "validate_source"
  var decoderName = ""
    private set
  private var decoderStarted = false

  init {
    try {
      // The size limit is 128 MiB and empty files are rejected.
      require(file.isFile && file.length() in 1L..134_217_728L)
      require(points.isNotEmpty() && points.size % 2 == 0 && points.size <= 32_768 &&
        points.all { it in 0.0..1.0 })
      // Example: four point values give two offsets, and with outputBytes 6 the offsets 0 and 3
      // pass because 3 + 2 < 6. Offsets must also be distinct so that no two points write the same
      // triple.
      require(outputOffsets.size * 2 == points.size && outputBytes in 3..49_152 &&
        outputBytes % 3 == 0 && outputOffsets.all { it >= 0 && it % 3 == 0 && it + 2 < outputBytes } &&
        outputOffsets.toSet().size == outputOffsets.size)

      phase = "read_video_track"
      extractor.setDataSource(file.canonicalPath)
      val videoTrack = (0 until extractor.trackCount)
        .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
        ?: throw DecodeException("No video track", null)
      val format = extractor.getTrackFormat(videoTrack)
      val outputWidth = format.getInteger(MediaFormat.KEY_WIDTH)
      val outputHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
      // Each side is at most 8192 pixels and the area at most 16,777,216 pixels.
      require(outputWidth in 1..<8_193 && outputHeight in 1..<8_193 &&
        outputWidth.toLong() * outputHeight <= 16_777_216L)
      videoDurationUs = format.getLong(MediaFormat.KEY_DURATION)
      val videoTiming = VideoTiming(videoDurationUs, containerDurationMs)
      timing = videoTiming
      val seekUs = videoTiming.toVideoUs(seekMs)
      rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
      if (rotation !in arrayOf(0, 90, 180, 270)) throw DecodeException("Unsupported rotation", null)
      // Heights of 720 and above default to BT.709 and smaller ones to BT.601. applyColorFormat
      // replaces this when the track declares a standard.
      colorStandard = if (outputHeight >= 720) MediaFormat.COLOR_STANDARD_BT709 else MediaFormat.COLOR_STANDARD_BT601_NTSC
      format.applyColorFormat()
      extractor.selectTrack(videoTrack)
      // Seeking to the previous sync sample lets decoding start from a key frame at or before the
      // seek time.
      extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      // The decoder outputs unrotated images, and samplePixels applies the rotation by remapping
      // the points.
      format.setInteger(MediaFormat.KEY_ROTATION, 0)

      phase = "configure_decoder"
      val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
      decoder = codec
      decoderName = codec.name
      try {
        // With no surface, output stays in buffers that getOutputImage can read.
        codec.configure(format, null, null, 0)
      } catch (_: IllegalArgumentException) {
        throw DecodeException("Decoder does not support flexible YUV", null)
      }
      codec.start()
      decoderStarted = true
      phase = "ready"
    } catch (error: Exception) {
      // Releases whatever was already created. decoderStarted keeps stop from running on a codec
      // that never started.
      close()
      throw error
    }
  }

  fun getFrameAt(requestedMs: Long): ByteArray {
    phase = "sample_bounds"
    this.requestedMs = requestedMs
    val timing = timing ?: error("Video timing unavailable")
    val targetUs = timing.toVideoUs(requestedMs)
    // Sets one 10-second budget for all decoding in this call, which readNextFrame checks on each
    // pass.
    sampledFrames++
    val deadline = SystemClock.elapsedRealtime() + 10_000

    try {
      // Decode forward until a frame at or after the target time is reached.
      while (latestFrame?.timeUs.let { it == null || it < targetUs }) {
        // The outgoing latest frame becomes previous before the next one is decoded.
        latestFrame?.let { previousFrame = it }
        latestFrame = readNextFrame(deadline)
        // A null result means the stream has ended, so latest stays null and previous is the last
        // frame.
        if (latestFrame == null) break
      }
    } catch (error: IllegalArgumentException) {
      throw DecodeException("Sequential decoder rejected a frame", error)
    }

    val previous = previousFrame
    val latest = latestFrame
    // Example: for a target of 1000 µs with previous at 900 and latest at 1150, the distances are
    // 100 and 150, so previous wins. Ties also go to previous.
    val frame = if (previous == null) latest ?: error("Video has no decoded frames")
    else if (latest == null || abs(targetUs - previous.timeUs) <= abs(latest.timeUs - targetUs)) previous
    else latest
    phase = "ready"
    return frame.image
  }

  /**
   * Returns a snapshot of progress counters and settings for diagnostics.
   */
  fun debugInfo(): Map<String, Any?> = arrayOf(
    Pair("phase", phase),
    Pair("requestedMs", requestedMs),
    Pair("videoDurationUs", videoDurationUs),
    Pair("containerDurationMs", timing?.containerDurationMs ?: 0L),
    Pair("sampledFrames", sampledFrames),
    Pair("decodedFrames", decodedFrames),
    Pair("decodedTimeUs", decodedTimeUs),
    Pair("elapsedMs", SystemClock.elapsedRealtime() - startTimeMs),
    Pair("inputEnded", inputEnded),
    Pair("outputEnded", outputEnded),
    Pair("decoder", decoderName),
    Pair("points", outputOffsets.size),
    Pair("outputBytes", outputBytes),
  ).toMap()

  private fun MediaFormat.applyColorFormat() {
    // A missing transfer key is treated as SDR.
    val transfer = if (containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
      getInteger(MediaFormat.KEY_COLOR_TRANSFER)
    } else {
      MediaFormat.COLOR_TRANSFER_SDR_VIDEO
    }
    // HDR transfers are rejected here and left to the compatibility decoder.
    if (transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG) {
      throw DecodeException("HDR requires the compatibility decoder", null)
    }
    if (containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
      colorStandard = getInteger(MediaFormat.KEY_COLOR_STANDARD)
    }
    if (containsKey(MediaFormat.KEY_COLOR_RANGE)) {
      fullRange = getInteger(MediaFormat.KEY_COLOR_RANGE) == MediaFormat.COLOR_RANGE_FULL
    }
  }

  /**
   * Each pass queues up to eight input samples without waiting, then waits up to 5 ms for output.
   * It returns the next frame that has data, or null once end of stream has been output.
   */
  private fun readNextFrame(deadline: Long): Frame? {
    val current = decoder ?: error("Decoder closed")
    while (!outputEnded) {
      check(SystemClock.elapsedRealtime() < deadline) { "Video decoder timed out" }
      phase = "feed_decoder"
      for (attempt in 0 until 8) {
        if (inputEnded) break
        val input = current.dequeueInputBuffer(0)
        if (input < 0) break
        (current.getInputBuffer(input) ?: error("Missing input buffer")).run {
          clear()
          val size = extractor.readSampleData(this, 0)
          // A negative size means the extractor has no more samples, so an end-of-stream buffer is
          // queued.
          if (size < 0) {
            current.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputEnded = true
          } else {
            current.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
            extractor.advance()
          }
        }
      }

      phase = "dequeue_output"
      val output = current.dequeueOutputBuffer(bufferInfo, 5_000L)
      if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        phase = "output_format"
        current.outputFormat.applyColorFormat()
        continue
      }
      if (output < 0) continue
      // Set before the data check, so an end-of-stream buffer that carries a frame is still
      // returned, and the next call returns null.
      outputEnded = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
      try {
        // The continue still passes through finally, so empty and codec-config buffers are
        // released too.
        if (bufferInfo.size <= 0 || bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) continue
        phase = "output_image"
        // use closes the Image before finally releases its buffer back to the codec.
        return current.getOutputImage(output)?.use {
          phase = "sample_pixels"
          it.samplePixels().let {
            decodedFrames++
            decodedTimeUs = bufferInfo.presentationTimeUs
            return Frame(decodedTimeUs, it)
          }
        } ?: throw DecodeException("Decoder does not expose YUV images", null)
      } finally {
        // Return the buffer to the codec without rendering it.
        current.releaseOutputBuffer(output, false)
      }
    }
    return null
  }

  private fun Image.samplePixels(): ByteArray {
    if (format != ImageFormat.YUV_420_888 || planes.size != 3) {
      throw DecodeException("Unsupported decoder pixel layout", null)
    }
    val crop = cropRect
    if (crop.width() <= 0 || crop.height() <= 0) throw DecodeException("Decoder returned an empty crop", null)
    val result = ByteArray(outputBytes)
    val source = planes.map { it.buffer }
    // Crop, strides, positions and limits together key the offset cache.
    val layout = listOf(crop.left, crop.top, crop.width(), crop.height()) +
      planes.indices.flatMap {
        listOf(planes[it].rowStride, planes[it].pixelStride, source[it].position(), source[it].limit())
      }
    if (layout != lastLayout) {
      yOffsets = IntArray(outputOffsets.size)
      uOffsets = IntArray(outputOffsets.size)
      vOffsets = IntArray(outputOffsets.size)
      outputOffsets.indices.forEach { index ->
        val sourceX = points[index * 2].let { x ->
          when (rotation) {
            90 -> points[index * 2 + 1]
            180 -> 1.0 - x
            270 -> 1.0 - points[index * 2 + 1]
            else -> x
          }
        }
        val sourceY = points[index * 2 + 1].let { y ->
          when (rotation) {
            90 -> 1.0 - points[index * 2]
            180 -> 1.0 - y
            270 -> points[index * 2]
            else -> y
          }
        }
        // Example: a crop left of 0, width 1920 and sourceX 0.5 give 0.5 × 1919 = 959.5, which
        // rounds to column 960.
        val x = crop.left + (sourceX * (crop.width() - 1)).roundToInt()
        val y = crop.top + (sourceY * (crop.height() - 1)).roundToInt()
        yOffsets[index] = source[0].position() + y * planes[0].rowStride + x * planes[0].pixelStride
        // Chroma planes are half resolution in both directions, so the coordinates are halved.
        uOffsets[index] = source[1].position() + y / 2 * planes[1].rowStride + x / 2 * planes[1].pixelStride
        vOffsets[index] = source[2].position() + y / 2 * planes[2].rowStride + x / 2 * planes[2].pixelStride
        // Rejects any offset outside its plane's readable range.
        if (yOffsets[index] !in source[0].position() until source[0].limit() ||
          uOffsets[index] !in source[1].position() until source[1].limit() ||
          vOffsets[index] !in source[2].position() until source[2].limit()
        ) throw DecodeException("Invalid YUV stride", null)
      }
      lastLayout = layout
    }

    // Index 0 scales Cr into red, 1 and 2 scale Cb and Cr into green, and 3 scales Cb into blue.
    val matrix = when (colorStandard) {
      MediaFormat.COLOR_STANDARD_BT709 -> doubleArrayOf(1.5748, -0.187324, -0.468124, 1.8556)
      MediaFormat.COLOR_STANDARD_BT2020 -> doubleArrayOf(1.4746, -0.164553, -0.571353, 1.8814)
      else -> doubleArrayOf(1.402, -0.344136, -0.714136, 1.772)
    }
    outputOffsets.indices.forEach { index ->
      val luma = source[0][yOffsets[index]].toInt() and 255
      val chromaBlue = (source[1][uOffsets[index]].toInt() and 255) - 128
      val chromaRed = (source[2][vOffsets[index]].toInt() and 255) - 128
      // Limited range is stretched to full scale. For example, luma 235 gives (235 − 16) × 255 /
      // 219 = 255, and chroma uses 224 for the same purpose.
      val y = if (fullRange) luma.toDouble() else (luma - 16) * 255.0 / 219.0
      val blue = if (fullRange) chromaBlue.toDouble() else chromaBlue * 255.0 / 224.0
      val red = if (fullRange) chromaRed.toDouble() else chromaRed * 255.0 / 224.0
      // Each channel is rounded and clamped to 0..255 before it is stored as a byte.
      result[outputOffsets[index]] = (y + matrix[0] * red).roundToInt().coerceIn(0, 255).toByte()
      result[outputOffsets[index] + 1] = (y + matrix[1] * blue + matrix[2] * red).roundToInt().coerceIn(0, 255).toByte()
      result[outputOffsets[index] + 2] = (y + matrix[3] * blue).roundToInt().coerceIn(0, 255).toByte()
    }
    return result
  }

  /**
   * The decoder is cleared first, so a later readNextFrame fails with "Decoder closed" and a
   * repeat close skips the codec.
   */
  override fun close() {
    val current = decoder
    decoder = null
    current?.run {
      if (decoderStarted) try { stop() } catch (_: Exception) {}
      try { release() } catch (_: Exception) {}
    }
    try { extractor.release() } catch (_: Exception) {}
    previousFrame = null
    latestFrame = null
    decoderStarted = false
  }
}
