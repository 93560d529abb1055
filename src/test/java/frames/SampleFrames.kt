// The example: how a caller uses FrameSampler. Run it from the project's root with
// mvn -q test -Dtest=SampleFrames -Dvideo=clip.mp4 -DdurationMs=2000 -Dms=0,500,1500 -Dpoints=0.1,0.1,0.9,0.9
package frames

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SampleFrames {
  @Test
  fun printColours() {
    // Coordinates come in x,y pairs, so give an even count of numbers.
    val points = System.getProperty("points").split(",").map { it.toDouble() }.toDoubleArray()
    val offsets = IntArray(points.size / 2) { it * 3 }
    FrameSampler(File(System.getProperty("video")), points, offsets, offsets.size * 3, 0,
      System.getProperty("durationMs").toLong()).use { sampler ->
      for (ms in System.getProperty("ms").split(",").map { it.toLong() }) {
        val rgb = sampler.getFrameAt(ms)
        println("$ms ms: " + offsets.joinToString(" ") { offset ->
          (0..2).joinToString(",", "(", ")") { (rgb[offset + it].toInt() and 255).toString() }
        })
      }
      println(sampler.debugInfo())
    }
  }
}
