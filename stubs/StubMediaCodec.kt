// Stand-in for the device's H.264 decoder under Robolectric: Robolectric's ShadowMediaCodec runs the
// buffers, and jcodec decodes each input sample into one planar YUV 4:2:0 output buffer.
package stubs

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import java.util.IdentityHashMap

@Implements(MediaCodec::class)
class StubMediaCodec : ShadowMediaCodec(), ShadowMediaCodec.CodecConfig.Codec {
  private var decoder: H264Decoder? = null
  private var width = 0
  private var height = 0
  private val pictures = IdentityHashMap<ByteBuffer, Picture>()

  @Implementation
  override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
    addDecoder(name, CodecConfig(1 shl 20, 4 shl 20, this))
    super.__constructor__(name, nameIsType, encoder)
  }

  /**
   * The surface argument is ignored here, whereas a MediaCodec configured with a Surface renders
   * to it instead of giving images.
   */
  override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
    decoder = H264Decoder.createH264DecoderFromCodecPrivate(format.getByteBuffer("csd-0")!!.duplicate())
    width = (format.getInteger(MediaFormat.KEY_WIDTH) + 15) / 16 * 16
    height = (format.getInteger(MediaFormat.KEY_HEIGHT) + 31) / 32 * 32
  }

  // jcodec's samples are signed (sample - 128); the output buffer holds Y, then U, then V.
  override fun process(input: ByteBuffer, output: ByteBuffer) {
    if (!input.hasRemaining()) return
    val picture = decoder!!.decodeFrame(input, Picture.create(width, height, ColorSpace.YUV420J).data) ?: return
    val lumaSize = picture.width * picture.height
    for (plane in 0..2) {
      val data = picture.getPlaneData(plane)
      output.put(ByteArray(if (plane == 0) lumaSize else lumaSize / 4) { (data[it] + 128).toByte() })
    }
    pictures[output] = picture
  }

  @Implementation
  protected fun getImage(input: Boolean, index: Int): Image? =
    getBuffer(input, index)?.let { buffer -> pictures[buffer]?.let { YuvImage(it, buffer) } }

  @Implementation
  protected fun getCanonicalName() = "stubs.jcodec.h264.decoder"

  private class YuvImage(private val picture: Picture, buffer: ByteBuffer) : Image() {
    private val planes: Array<Plane>

    init {
      mIsImageValid = true
      val lumaSize = picture.width * picture.height
      planes = intArrayOf(0, lumaSize, lumaSize * 5 / 4).map { start ->
        val rowStride = if (start == 0) picture.width else picture.width / 2
        val data = buffer.duplicate().apply {
          limit(start + if (start == 0) lumaSize else lumaSize / 4).position(start)
        }.slice()
        object : Plane() {
          override fun getRowStride() = rowStride
          override fun getPixelStride() = 1
          override fun getBuffer() = data
        }
      }.toTypedArray()
      cropRect = picture.crop?.let { Rect(it.x, it.y, it.x + it.width, it.y + it.height) }
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = picture.width
    override fun getHeight() = picture.height
    /**
     * Always 0 here, unlike MediaCodec's output images, which carry the buffer's presentation
     * time.
     */
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {
      mIsImageValid = false
    }
  }
}
