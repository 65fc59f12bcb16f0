/*
 * Writes the 44-byte RIFF/WAVE header for uncompressed audio to a stream, one little-endian field
 * at a time. The constructor stores the format, channel count, sample rate, sample width and data
 * length. writeTo derives the byte rate, block alignment and RIFF size from these, so numBytes
 * must equal the length of the sample data written after the header.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wave file header, writing only.
 */
class WaveHeader {
  public final static short FORMAT_PCM = 1;
  private short format;
  private int sampleRate;
  private short numChannels;
  private short bitsPerSample;
  private int numBytes;

  public WaveHeader(short format,
                    short numChannels, int sampleRate, short bitsPerSample, int numBytes) {
    this.format = format;
    this.sampleRate = sampleRate;
    this.numChannels = numChannels;
    this.bitsPerSample = bitsPerSample;
    this.numBytes = numBytes;
  }

  private static void writeAscii(OutputStream wavStream, String s) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      wavStream.write(s.charAt(i));
    }
  }

  /**
   * OutputStream.write keeps only the low 8 bits of its argument, so each shift emits one byte,
   * lowest first.
   */
  private static void writeInt32(OutputStream wavStream, int value) throws IOException {
    // little endian
    wavStream.write(value >> 0);
    wavStream.write(value >> 8);
    wavStream.write(value >> 16);
    wavStream.write(value >> 24);
  }

  private static void writeInt16(OutputStream wavStream, short value) throws IOException {
    wavStream.write(value >> 0);
    wavStream.write(value >> 8);
  }

  /**
   * Writes 44 bytes to wavStream.
   * @return number of bytes written
   */
  public int writeTo(OutputStream wavStream) throws IOException {
    int numBytesWritten = 0;
    writeAscii(wavStream, "RIFF");
    // 36 is the 44 header bytes minus the 8 bytes of "RIFF" and this size field.
    writeInt32(wavStream,  numBytes + 36);  // bytes following this field
    writeAscii(wavStream, "WAVE");
    writeAscii(wavStream, "fmt ");  // trailing space intended
    // subchunk size: 16 for PCM
    writeInt32(wavStream, 16);
    writeInt16(wavStream, format);
    writeInt16(wavStream, numChannels);
    writeInt32(wavStream, sampleRate);
    // For example, mono 44100 Hz 16-bit audio gives 1*44100*16/8 = 88200 bytes per second, and a
    // blockAlign of 2.
    int byteRate = numChannels * sampleRate * bitsPerSample / 8;
    writeInt32(wavStream, byteRate);
    int blockAlign = (numChannels * bitsPerSample / 8);
    writeInt16(wavStream, (short) blockAlign);

    writeInt16(wavStream, bitsPerSample);

    writeAscii(wavStream, "data");
    writeInt32(wavStream, numBytes);

    // The fields above total 4+4+4+4+4+2+2+4+4+2+2+4+4 = 44 bytes.
    numBytesWritten = 44;
    return numBytesWritten;
  }

  @Override
  public String toString() {
    return String.format("WaveHeader format=%d numChannels=%d sampleRate=%d bitsPerSample=%d numBytes=%d", format, numChannels, sampleRate, bitsPerSample, numBytes);
  }
}
