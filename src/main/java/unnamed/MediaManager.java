/*
 * Provides fixed-point trigonometry over a 2048-unit turn from a precomputed quarter table. It
 * also rebuilds PNG images in memory from a packed palette format, and plays one sound at a time
 * through the Nokia Sound API. Image decoding reads through a static bit cursor (inputData,
 * bitPos) and writes chunks with writeBits and crc32, so decodeImage calls must not overlap.
 * initSineTable must run before cosine or sine, and the CRC table is built on the first decode.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import javax.microedition.lcdui.Image;

public final class MediaManager implements SoundListener {
    public static boolean soundEnabled;
    public static boolean interrupted = false;
    public static boolean paused = false;
    public static boolean resumeRequested = true;
    public static boolean soundPending = false;
    /**
     * Filled by initSineTable with 513 entries: one quarter turn plus its end point.
     */
    public static int[] sineTable;
    /**
     * Input buffer and bit cursor shared by the read helpers; decodeImage sets both on entry.
     */
    public static byte[] inputData;
    public static int bitPos;
    public static long[] crcTable;
    private static Sound currentSound;
    private static byte[] soundData;

    // --- Fixed-point sine/cosine ---

    public static void initSineTable() {
        // Every four neighbouring indices share one input, i >> 2, scaled by 16. Example: i = 0
        // gives (49152 - 128*128) * 128 >> 10 = 4096, times 16 is 65536. i = 512 gives input 128,
        // which ends with q = 0 and so yields 0.
        sineTable = new int[513];
        for (int i = 0; i < 513; ++i) {
            sineTable[i] = computeSineQuarter(i >> 2) << 4;
        }
    }

    /**
     * Cubic approximation q * (49152 - q*q) >> 10 on a 512-unit turn, peaking at 4096 when q =
     * 128.
     */
    private static int computeSineQuarter(int angle) {
        int a = angle & 511;
        int seg = a & 127;
        int quadrant = a >> 7;
        // A multiple of 128 in an odd quadrant is treated as the end of the quadrant before it, so
        // 128 becomes quadrant 0 with seg 128 and q = 0.
        if (seg == 0 && (quadrant & 1) == 1) {
            --quadrant;
            seg = 128;
        }
        switch (quadrant) {
            case 0: {
                int q = 128 - seg;
                return (49152 - q * q) * q >> 10;
            }
            case 1: {
                int q = seg;
                return -((49152 - q * q) * q) >> 10;
            }
            case 2: {
                int q = 128 - seg;
                return -((49152 - q * q) * q >> 10);
            }
            case 3: {
                int q = seg;
                return (49152 - q * q) * q >> 10;
            }
            default:
                return 0;
        }
    }

    /**
     * sine(512) equals cosine(0).
     */
    public static int sine(int angle) {
        return cosine(angle - 512);
    }

    /**
     * A full turn is 2048 units and results are 16.16 fixed point in -65536..65536. cosine(0)
     * returns table[0] = 65536 and cosine(512) returns 0. The other three quarters mirror the table.
     */
    public static int cosine(int angle) {
        // Masking with 2047 wraps any angle, negative ones included, into one turn. For example,
        // -512 becomes 1536, which takes the last branch and returns sineTable[512] = 0.
        int a = angle & 2047;
        if (a < 1024) {
            if (a < 512) {
                return sineTable[a];
            }
            return -sineTable[1024 - a];
        }
        if (a < 1536) {
            return -sineTable[a - 1024];
        }
        return sineTable[2048 - a];
    }

    public static int abs(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    // --- Packed image to PNG conversion ---

    public static Image decodeImage(byte[] data, int frameIndex, int colorMode) {
        // A missing buffer or a one-byte buffer yields null instead of an image.
        if (data == null) {
            return null;
        }
        if (data.length == 1) {
            return null;
        }
        if (crcTable == null) {
            initCrcTable();
        }
        // Resets the cursor to bit 0. Every readBitsAdvance moves it forward, so the fields must
        // be read in exactly this order.
        int bp = 0;
        bitPos = bp;
        inputData = data;
        // Each header count is stored minus one, so a stored 0 means 1. Width and height are 16
        // bits each.
        int bitDepth = readBitsAdvance(8) + 1;
        int frameCount = readBitsAdvance(8) + 1;
        int width = readBitsAdvance(16) + 1;
        int height = readBitsAdvance(16) + 1;
        int pixelSize = readBitsAdvance(8) + 1;
        int[] palette = new int[pixelSize];
        int hasTrans = 0;
        int transIndex = -1;
        // Every frame stores its own palette in the same layout. Unwanted frames are skipped by
        // the same field widths, so the cursor lands on the pixel data. A frameIndex outside the
        // frames leaves a zero palette and no transparency.
        for (int fi = 0; fi < frameCount; ++fi) {
            if (frameIndex == fi) {
                int compressionMode = readBitsAdvance(4);
                hasTrans = readBitsAdvance(4);
                if (hasTrans == 1) {
                    transIndex = readBitsAdvance(8);
                }
                for (int ci = 0; ci < pixelSize; ++ci) {
                    // Entry width is (compressionMode + 1) * 8 bits, since + binds tighter than
                    // <<. Mode 1 reads 16 bits.
                    int rawPixel = readBitsAdvance(compressionMode + 1 << 3);
                    palette[ci] = convertPixel(rawPixel, compressionMode);
                }
            } else {
                int encoding = readBitsAdvance(4);
                int hasAlpha = readBitsAdvance(4);
                if (hasAlpha == 1) {
                    advanceBits(8);
                }
                advanceBytes(pixelSize * (encoding + 1));
            }
        }
        // After palette parsing, apply color-mode filter
        switch (colorMode) {
            case 4:
                // Replace every entry after the first with its luminance, stored in the red channel
                for (int ci = 1; ci < pixelSize; ++ci) {
                    int rgb = palette[ci];
                    int r = (rgb & 0xFF0000) >> 16;
                    int g = (rgb & 0xFF00) >> 8;
                    int b = rgb & 0xFF;
                    // Weights are 3:6:1 out of 10. Pure red (255, 0, 0) gives 765 / 10 = 76.
                    int gray = (b + g * 6 + r * 3) / 10;
                    palette[ci] = gray << 16;
                }
                break;
            default:
                break;
        }
        // Every field so far spans whole bytes, so the cursor is byte-aligned here and readBytes
        // copies the pixel data, which goes into the image data chunk unchanged.
        int pixelDataLen = readBitsAdvance(16);
        byte[] pixelData = readBytes(pixelDataLen);
        // The 69 fixed bytes are the 8-byte signature, the 25-byte header chunk, and 12 bytes
        // (length, type, CRC) for each of the palette, data and end chunks. Transparency adds 12 +
        // transIndex + 1 bytes. Example: 16 colours, no transparency and 100 data bytes gives 69 +
        // 48 + 100 = 217.
        int totalSize = 69 + (pixelSize * 3) + (hasTrans * (12 + transIndex + 1)) + pixelDataLen;
        byte[] output = new byte[totalSize];
        int o = 0;
        writeBits(output, o, 32, -1991225785);
        o += 32;
        writeBits(output, o, 32, 218765834);
        o += 32;
        // The header data is width, height, one depth byte and the four bytes written next, 13 in
        // all.
        writeBits(output, o, 32, 13);
        o += 32;
        writeBits(output, o, 32, 1229472850);
        o += 32;
        writeBits(output, o, 32, width);
        o += 32;
        writeBits(output, o, 32, height);
        o += 32;
        writeBits(output, o, 8, bitDepth);
        o += 8;
        writeBits(output, o, 32, 50331648);
        o += 32;
        // Covers bytes 12..28: the type word and the 13 data bytes that follow the signature and
        // length.
        writeBits(output, o, 32, crc32(output, 12, 29));
        o += 32;
        writeBits(output, o, 32, pixelSize * 3);
        o += 32;
        writeBits(output, o, 32, 1347179589);
        o += 32;
        for (int ci = 0; ci < pixelSize; ++ci) {
            writeBits(output, o, 24, palette[ci]);
            o += 24;
        }
        writeBits(output, o, 32, crc32(output, 37, 41 + pixelSize * 3));
        o += 32;
        if (hasTrans == 1) {
            int transStart = (o >> 3) + 4;
            writeBits(output, o, 32, transIndex + 1);
            o += 32;
            writeBits(output, o, 32, 1951551059);
            o += 32;
            int ti;
            // Entries before transIndex get alpha 255 and entry transIndex gets 0. Later entries
            // have no alpha byte, which the format treats as opaque.
            for (ti = 0; ti < transIndex; ++ti) {
                writeBits(output, o, 8, 255);
                o += 8;
            }
            writeBits(output, o, 8, 0);
            o += 8;
            writeBits(output, o, 32, crc32(output, transStart, transStart + 4 + transIndex + 1));
            o += 32;
        }
        int idatStart = (o >> 3) + 4;
        writeBits(output, o, 32, pixelDataLen);
        o += 32;
        writeBits(output, o, 32, 1229209940);
        o += 32;
        for (int ci = 0; ci < pixelDataLen; ++ci) {
            writeBits(output, o, 8, pixelData[ci]);
            o += 8;
        }
        writeBits(output, o, 32, crc32(output, idatStart, idatStart + 4 + pixelDataLen));
        o += 32;
        int iendStart = (o >> 3) + 4;
        writeBits(output, o, 32, 0);
        o += 32;
        writeBits(output, o, 32, 1229278788);
        o += 32;
        writeBits(output, o, 32, crc32(output, iendStart, iendStart + 4 + 0));
        inputData = null;
        return Image.createImage(output, 0, output.length);
    }

    /**
     * Expands packed colours to 24-bit RGB. Depth 0 is 3-3-2 bits and depth 1 is 5-6-5 bits, each
     * channel scaled to 0..255; other depths return the value as read. Example: depth 1, raw
     * 0xF800 gives 0xFF0000.
     */
    private static int convertPixel(int raw, int depth) {
        switch (depth) {
            case 0: {
                int r = (raw >> 5) * 255 / 7;
                int g = ((raw >> 2) & 7) * 255 / 7;
                int b = (raw & 3) * 255 / 3;
                return r << 16 | g << 8 | b;
            }
            case 1: {
                int r = (raw >> 11) * 255 / 31;
                int g = ((raw >> 5) & 63) * 255 / 63;
                int b = (raw & 31) * 255 / 31;
                return r << 16 | g << 8 | b;
            }
            default:
                return raw;
        }
    }

    // --- CRC32 ---

    private static void initCrcTable() {
        crcTable = new long[256];
        for (int n = 0; n < 256; ++n) {
            long c = n;
            for (int k = 0; k < 8; ++k) {
                if ((c & 1L) == 1L) {
                    c = 0xEDB88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * end is exclusive. & 255 drops the sign extension of each byte, and the long keeps the
     * register unsigned.
     */
    private static int crc32(byte[] data, int offset, int end) {
        long crc = 0xFFFFFFFFL;
        for (int i = offset; i < end; ++i) {
            crc = crcTable[(int) ((crc ^ data[i]) & 255L)] ^ crc >> 8;
        }
        return (int) (crc ^ 0xFFFFFFFFL);
    }

    // --- bit I/O ---

    private static int readBits(byte[] data, int offset, int bitCount) {
        int result = 0;
        // Fast path when start and length are both whole bytes: bytes are shifted in big-endian.
        // Otherwise bits are taken one at a time, most significant first; offset 4, count 4
        // returns the low nibble of byte 0.
        if ((offset & 7) == 0 && (bitCount & 7) == 0) {
            for (int i = 0; i < (bitCount >> 3); ++i) {
                result = (result << 8) + (data[offset >> 3] & 255);
                offset += 8;
            }
        } else {
            for (int i = 1; i <= bitCount; ++i) {
                int byteIdx = offset >> 3;
                int bit = data[byteIdx] >> 7 - (offset - (byteIdx << 3)) & 1;
                result += bit << (bitCount - i) % 32;
                ++offset;
            }
        }
        return result;
    }

    /**
     * Writes the low bitCount bits of value, most significant first. Each target bit is set or
     * cleared, so the buffer needs no zeroing. value shifts left while mask stays on its top bit.
     */
    private static void writeBits(byte[] data, int offset, int bitCount, int value) {
        int byteIdx = 0;
        int bit = 0;
        int pos = offset;
        int mask = 1 << bitCount - 1;
        for (int i = 0; i < bitCount; ++i) {
            byteIdx = pos >> 3;
            bit = 1 << 7 - (pos - (byteIdx << 3));
            if ((value & mask) == mask) {
                data[byteIdx] |= bit;
            } else {
                data[byteIdx] &= 255 ^ bit;
            }
            value <<= 1;
            ++pos;
        }
    }

    private static int readBitsAdvance(int bitCount) {
        int v = readBits(inputData, bitPos, bitCount);
        advanceBits(bitCount);
        return v;
    }

    private static void advanceBits(int bitCount) {
        bitPos += bitCount;
    }

    private static void advanceBytes(int byteCount) {
        bitPos += byteCount << 3;
    }

    private static byte readByte() {
        return (byte) readBitsAdvance(8);
    }

    private static byte[] readBytes(int length) {
        byte[] result = new byte[length];
        if ((bitPos & 7) != 0) {
            for (int i = 0; i < length; ++i) {
                inputData[i] = readByte();
            }
        } else {
            System.arraycopy(inputData, bitPos >> 3, result, 0, length);
            advanceBytes(length);
        }
        return result;
    }

    // --- Sound ---

    public final void soundStateChanged(Sound sound, int event) {
        // State 1 releases the sound that stopped and drops the current one.
        switch (event) {
            case Sound.SOUND_STOPPED:
                sound.release();
                currentSound = null;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true even when sound is off and nothing plays; it returns false only when loading or
     * starting throws.
     */
    public static boolean playSound(int resourceId) {
        try {
            if (soundEnabled) {
                // The sound still playing stops, and its listener releases it.
                stopSound();
                soundData = ResourceLoader.readResource(resourceId);
                currentSound = new Sound(soundData, 1);
                currentSound.setSoundListener(new MediaManager());
                currentSound.play(1);
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
        }
    }
}
