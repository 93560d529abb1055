// Stand-in for the device's MediaExtractor under Robolectric: reads MP4 files through jcodec's demuxer.
package stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.codecs.h264.io.model.SeqParameterSet
import org.jcodec.common.DemuxerTrackMeta.Orientation
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.io.SeekableByteChannel
import org.jcodec.common.model.Packet
import org.jcodec.containers.mp4.MP4TrackType
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class StubMediaExtractor {
  private var channel: SeekableByteChannel? = null
  private var tracks = listOf<AbstractMP4DemuxerTrack>()
  private var selected: AbstractMP4DemuxerTrack? = null
  private var sample: Packet? = null

  @Implementation
  protected fun setDataSource(path: String) {
    val opened = NIOUtils.readableChannel(File(path))
    channel = opened
    tracks = MP4Demuxer.createMP4Demuxer(opened).tracks
  }

  @Implementation
  protected fun getTrackCount() = tracks.size

  @Implementation
  protected fun getTrackFormat(index: Int) = MediaFormat().apply {
    val track = tracks[index]
    // Non-video tracks get only a MIME type here, whereas MediaExtractor also gives their duration
    // and audio keys.
    if (track.type != MP4TrackType.VIDEO) {
      setString(MediaFormat.KEY_MIME, if (track.type == MP4TrackType.SOUND) "audio/mp4a-latm" else "application/octet-stream")
      return@apply
    }
    val meta = track.meta
    val csd = meta.codecPrivate
    setString(MediaFormat.KEY_MIME, "video/avc")
    setInteger(MediaFormat.KEY_WIDTH, meta.videoCodecMeta.size.width)
    setInteger(MediaFormat.KEY_HEIGHT, meta.videoCodecMeta.size.height)
    setLong(MediaFormat.KEY_DURATION, (meta.totalDuration * 1_000_000).toLong())
    ROTATIONS[meta.orientation]?.let { setInteger(MediaFormat.KEY_ROTATION, it) }
    setByteBuffer("csd-0", csd)
    SeqParameterSet.read(H264Utils.getRawSPS(csd.duplicate())[0]).vuiParams?.takeIf { it.videoSignalTypePresentFlag }?.run {
      setInteger(MediaFormat.KEY_COLOR_RANGE,
        if (videoFullRangeFlag) MediaFormat.COLOR_RANGE_FULL else MediaFormat.COLOR_RANGE_LIMITED)
      if (colourDescriptionPresentFlag) {
        STANDARDS[matrixCoefficients]?.let { setInteger(MediaFormat.KEY_COLOR_STANDARD, it) }
        TRANSFERS[transferCharacteristics]?.let { setInteger(MediaFormat.KEY_COLOR_TRANSFER, it) }
      }
    }
  }

  @Implementation
  protected fun selectTrack(index: Int) {
    // Selecting replaces the earlier track, whereas MediaExtractor can interleave samples of
    // several selected tracks.
    selected = tracks[index]
    sample = tracks[index].nextFrame()
  }

  // Lands on the sync frame at or before timeUs, as SEEK_TO_PREVIOUS_SYNC does.
  @Implementation
  protected fun seekTo(timeUs: Long, mode: Int) {
    // The mode is ignored, unlike MediaExtractor, which also honours next-sync and closest-sync
    // seeks.
    val track = selected ?: return
    track.seek(timeUs / 1_000_000.0)
    track.gotoSyncFrame(track.curFrame)
    sample = track.nextFrame()
  }

  @Implementation
  protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
    val data = sample?.data?.duplicate() ?: return -1
    val size = data.remaining()
    buffer.limit(offset + size).position(offset)
    buffer.duplicate().put(data)
    return size
  }

  @Implementation
  protected fun getSampleTime() = sample?.let { it.pts * 1_000_000 / it.timescale } ?: -1L

  @Implementation
  protected fun advance(): Boolean {
    sample = selected?.nextFrame()
    return sample != null
  }

  @Implementation
  protected fun release() {
    channel?.close()
    channel = null
  }

  private companion object {
    val ROTATIONS = mapOf(Orientation.D_90 to 90, Orientation.D_180 to 180, Orientation.D_270 to 270)
    // H.264 VUI codes to MediaFormat's colour keys.
    val STANDARDS = mapOf(1 to MediaFormat.COLOR_STANDARD_BT709, 5 to MediaFormat.COLOR_STANDARD_BT601_PAL,
      6 to MediaFormat.COLOR_STANDARD_BT601_NTSC, 9 to MediaFormat.COLOR_STANDARD_BT2020,
      10 to MediaFormat.COLOR_STANDARD_BT2020)
    val TRANSFERS = mapOf(1 to MediaFormat.COLOR_TRANSFER_SDR_VIDEO, 6 to MediaFormat.COLOR_TRANSFER_SDR_VIDEO,
      14 to MediaFormat.COLOR_TRANSFER_SDR_VIDEO, 15 to MediaFormat.COLOR_TRANSFER_SDR_VIDEO,
      8 to MediaFormat.COLOR_TRANSFER_LINEAR, 16 to MediaFormat.COLOR_TRANSFER_ST2084,
      18 to MediaFormat.COLOR_TRANSFER_HLG)
  }
}
