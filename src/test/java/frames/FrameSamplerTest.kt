/*
 * Tests FrameSampler on small fixture clips under Robolectric. Each test opens a sampler on a file
 * with normalised x,y points and calls getFrameAt with times in milliseconds. It then compares the
 * RGB bytes returned for each point against expected colours, allowing a difference of 4. Other
 * tests check the rules the sampler enforces: bad constructor arguments and out-of-range times
 * throw IllegalArgumentException, and a closed sampler throws IllegalStateException while a second
 * close does not.
 */
package frames

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

// Fixtures in src/test/resources, made with Debian's ffmpeg 5.1 (X = -c:v libx264 -profile:v baseline -pix_fmt yuv420p):
// halves.mp4: -f lavfi -i "color=red:s=320x240:d=1:r=10,drawbox=x=160:w=160:h=240:c=blue:t=fill,drawbox=w=160:h=240:c=0x00ff00:t=fill:enable='gte(t,0.5)'" X
// rotated.mp4: the same without the green box, then -c copy -metadata:s:v:0 rotate=90 (read as 270)
// fullrange.mp4: -f lavfi -i "color=0xC86432:s=320x240:d=1:r=10,format=rgb24" -vf "scale=out_color_matrix=bt709:out_range=full,format=yuvj420p" -c:v libx264 -profile:v baseline -x264-params fullrange=on:colormatrix=bt709
// hdr.mp4: -f lavfi -i "color=red:s=320x240:d=1:r=10" X -x264-params colorprim=bt2020:transfer=smpte2084:colormatrix=bt2020nc
// audio.m4a: -f lavfi -i sine=d=0.2 -c:a aac
@RunWith(RobolectricTestRunner::class)
class FrameSamplerTest {
  private val red = intArrayOf(255, 0, 0)
  private val green = intArrayOf(0, 255, 0)
  private val blue = intArrayOf(0, 0, 255)

  /**
   * Packs each point's RGB triple back to back. For four coordinates (two points) the offsets are
   * 0 and 3 and the byte count is 6.
   */
  private fun open(name: String, vararg points: Double, durationMs: Long = 1000) =
    FrameSampler(File("src/test/resources/$name"), points, IntArray(points.size / 2) { it * 3 }, points.size / 2 * 3, 0,
      durationMs)

  private fun assertColors(bytes: ByteArray, vararg colors: IntArray) {
    // Kotlin bytes are signed, so masking with 255 turns -1 back into 255 before comparing.
    val actual = IntArray(bytes.size) { bytes[it].toInt() and 255 }
    colors.forEachIndexed { point, color ->
      color.forEachIndexed { channel, value ->
        assertEquals("point $point of ${actual.toList()}", value.toDouble(), actual[point * 3 + channel].toDouble(), 4.0)
      }
    }
  }

  // halves.mp4 states no colour standard or range: its height picks BT.601, limited range.
  @Test
  fun samplesColoursOfTwoRegionsOnEitherSideOfAChange() {
    // The points fall in the left and right halves. At 200 ms the left half is red. After the 0.5
    // s switch it is green, while the right half stays blue.
    open("halves.mp4", 0.25, 0.5, 0.75, 0.5).use {
      assertColors(it.getFrameAt(200), red, blue)
      assertColors(it.getFrameAt(700), green, blue)
    }
  }

  @Test
  fun aTieGivesTheEarlierFrameAndATimePastTheVideoGivesItsLastFrame() {
    // A durationMs of 2000 makes the container outlast the 1 s video, so 1500 ms is a legal time
    // past the last frame.
    open("halves.mp4", 0.25, 0.5, durationMs = 2000).use {
      // At 10 fps, 450 ms lies midway between the red frame at 400 ms and the green one at 500 ms,
      // and red is expected.
      assertColors(it.getFrameAt(450), red)
      assertColors(it.getFrameAt(1500), green)
      // The last frame of a 1 s clip at 10 fps starts at 900000 µs.
      assertEquals(900_000L, it.debugInfo()["decodedTimeUs"])
    }
  }

  @Test
  fun pointsLandOnTheRotatedPicture() {
    // Without rotation, blue fills the right half. These expectations put blue near the top (y
    // 0.1) and red near the bottom (y 0.9).
    open("rotated.mp4", 0.5, 0.1, 0.5, 0.9).use { assertColors(it.getFrameAt(0), blue, red) }
  }

  @Test
  fun convertsAFullRangeBt709Stream() {
    // 0xC86432 is 200,100,50, so full-range BT.709 conversion must return the source colour.
    open("fullrange.mp4", 0.5, 0.5).use { assertColors(it.getFrameAt(0), intArrayOf(200, 100, 50)) }
  }

  @Test
  fun refusesHdrFilesWithoutVideoAndBadArguments() {
    assertEquals("HDR requires the compatibility decoder", assertThrows(DecodeException::class.java) { open("hdr.mp4", 0.5, 0.5) }.message)
    assertEquals("No video track", assertThrows(DecodeException::class.java) { open("audio.m4a", 0.5, 0.5) }.message)
    val file = File("src/test/resources/halves.mp4")
    // Each lambda breaks one rule: an odd coordinate count, a coordinate above 1, two points
    // sharing offset 0, offset 3 plus 3 bytes exceeding a size of 3, a missing file, and 1001
    // against a 1000 ms duration.
    listOf(
      { FrameSampler(file, doubleArrayOf(0.5, 0.5, 0.5), intArrayOf(0), 3, 0, 1000) },
      { FrameSampler(file, doubleArrayOf(0.5, 1.5), intArrayOf(0), 3, 0, 1000) },
      { FrameSampler(file, doubleArrayOf(0.5, 0.5, 0.2, 0.2), intArrayOf(0, 0), 6, 0, 1000) },
      { FrameSampler(file, doubleArrayOf(0.5, 0.5), intArrayOf(3), 3, 0, 1000) },
      { FrameSampler(File("missing.mp4"), doubleArrayOf(0.5, 0.5), intArrayOf(0), 3, 0, 1000) },
      { FrameSampler(file, doubleArrayOf(0.5, 0.5), intArrayOf(0), 3, 1001, 1000) },
    ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    open("halves.mp4", 0.5, 0.5).use { sampler ->
      assertThrows(IllegalArgumentException::class.java) { sampler.getFrameAt(-1) }
      // One past durationMs, so valid times run from 0 to 1000 inclusive.
      assertThrows(IllegalArgumentException::class.java) { sampler.getFrameAt(1001) }
    }
  }

  @Test
  fun reportsDebugInfoAndCloses() {
    val sampler = open("halves.mp4", 0.25, 0.5)
    sampler.getFrameAt(200)
    val info = sampler.debugInfo()
    // One sampled frame but three decoded: at 10 fps that matches decoding 0, 100 and 200 ms to
    // reach 200 ms.
    assertEquals(listOf("ready", 1, 3, "stubs.jcodec.h264.decoder"),
      listOf("phase", "sampledFrames", "decodedFrames", "decoder").map { info[it] })
    assertEquals(info["decoder"], sampler.decoderName)
    sampler.close()
    assertThrows(IllegalStateException::class.java) { sampler.getFrameAt(300) }
    sampler.close()
  }
}
