/*
 * Stand-in (device part, tests and the start runner only): what a device's media scanner and
 * codecs would tell about one file, read from the file itself, because under Robolectric there is
 * no media scanner and no codec. Knows WAV and MP3 (ID3v2 text tags) for audio and MP4 (mvhd and
 * tkhd boxes) for video.
 */
package org.telnotia.player.host;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MediaFacts {
    public final File file;
    public final boolean video;
    public final String mime;
    public long durationMs;
    public int width;
    public int height;
    public String title;
    public String artist;
    public String album;

    private MediaFacts(File file, boolean video, String mime) {
        this.file = file;
        this.video = video;
        this.mime = mime;
    }

    /** The facts of a WAV, MP3 or MP4 file, or null for any other file or one that cannot be read. */
    public static MediaFacts read(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        if (!file.isFile())
            return null;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            MediaFacts facts;
            if (name.endsWith(".wav")) {
                facts = new MediaFacts(file, false, "audio/x-wav");
                facts.readWav(in);
            } else if (name.endsWith(".mp3")) {
                facts = new MediaFacts(file, false, "audio/mpeg");
                facts.readMp3(in);
            } else if (name.endsWith(".mp4") || name.endsWith(".m4v")) {
                facts = new MediaFacts(file, true, "video/mp4");
                facts.readBoxes(in, 0, in.length());
            } else {
                return null;
            }
            if (facts.title == null) {
                String fileName = file.getName();
                int dot = fileName.lastIndexOf('.');
                facts.title = dot > 0 ? fileName.substring(0, dot) : fileName;
            }
            return facts;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public String path() {
        return file.getAbsolutePath();
    }

    // ------------------------------------------------------------------ WAV

    private void readWav(RandomAccessFile in) throws IOException {
        byte[] head = new byte[12];
        in.readFully(head);
        if (!"RIFF".equals(ascii(head, 0, 4)) || !"WAVE".equals(ascii(head, 8, 4)))
            throw new IOException("not a WAV file");
        long byteRate = 0;
        long dataSize = 0;
        long pos = 12;
        while (pos + 8 <= in.length()) {
            in.seek(pos);
            byte[] chunk = new byte[8];
            in.readFully(chunk);
            String id = ascii(chunk, 0, 4);
            long size = le32(chunk, 4);
            if ("fmt ".equals(id)) {
                byte[] fmt = new byte[16];
                in.readFully(fmt);
                byteRate = le32(fmt, 8);
            } else if ("data".equals(id)) {
                dataSize = Math.min(size, in.length() - pos - 8);
            } else if ("LIST".equals(id)) {
                readWavInfo(in, pos + 12, pos + 8 + size);
            }
            pos += 8 + size + (size & 1);
        }
        if (byteRate > 0)
            durationMs = dataSize * 1000 / byteRate;
    }

    private void readWavInfo(RandomAccessFile in, long pos, long end) throws IOException {
        while (pos + 8 <= end) {
            in.seek(pos);
            byte[] head = new byte[8];
            in.readFully(head);
            int size = (int) le32(head, 4);
            byte[] text = new byte[size];
            in.readFully(text);
            String value = new String(text, StandardCharsets.UTF_8).replace("\0", "").trim();
            switch (ascii(head, 0, 4)) {
                case "INAM": title = value; break;
                case "IART": artist = value; break;
                case "IPRD": album = value; break;
                default: break;
            }
            pos += 8 + size + (size & 1);
        }
    }

    // ------------------------------------------------------------------ MP3

    private static final int[] BITRATE_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATE_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private void readMp3(RandomAccessFile in) throws IOException {
        long start = 0;
        byte[] id3 = new byte[10];
        in.readFully(id3);
        if ("ID3".equals(ascii(id3, 0, 3))) {
            int tagSize = syncsafe(id3, 6);
            byte[] tag = new byte[tagSize];
            in.readFully(tag);
            readId3Frames(tag, id3[3]);
            start = 10 + tagSize;
        }
        // first frame header: 11 sync bits, then version, layer, bitrate, sample rate
        byte[] buf = new byte[(int) Math.min(in.length() - start, 8192)];
        in.seek(start);
        in.readFully(buf);
        for (int i = 0; i + 4 <= buf.length; i++) {
            int b1 = buf[i] & 0xff, b2 = buf[i + 1] & 0xff, b3 = buf[i + 2] & 0xff, b4 = buf[i + 3] & 0xff;
            if (b1 != 0xff || (b2 & 0xe0) != 0xe0 || ((b2 >> 1) & 3) != 1)
                continue;
            int version = (b2 >> 3) & 3; // 3 MPEG1, 2 MPEG2, 0 MPEG2.5
            int bitrateIndex = b3 >> 4;
            int rateIndex = (b3 >> 2) & 3;
            if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
                continue;
            int sampleRate = SAMPLE_RATES[version][rateIndex];
            int bitrate = (version == 3 ? BITRATE_V1 : BITRATE_V2)[bitrateIndex] * 1000;
            int samplesPerFrame = version == 3 ? 1152 : 576;
            boolean mono = (b4 >> 6) == 3;
            int xing = i + 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            if (xing + 12 <= buf.length) {
                String mark = ascii(buf, xing, 4);
                if (("Xing".equals(mark) || "Info".equals(mark)) && (be32(buf, xing + 4) & 1) != 0) {
                    durationMs = be32(buf, xing + 8) * samplesPerFrame * 1000L / sampleRate;
                    return;
                }
            }
            durationMs = (in.length() - start - i) * 8000L / bitrate;
            return;
        }
    }

    private void readId3Frames(byte[] tag, int majorVersion) {
        int pos = 0;
        // ID3v2.2 tags (major version 2, with three-letter frame ids) are skipped here, so such an
        // MP3 gets no title, artist or album from its tag, and its file name stands as its title.
        // A device's retriever reads version 2.2 tags as well.
        while (majorVersion >= 3 && pos + 10 <= tag.length && tag[pos] != 0) {
            String id = ascii(tag, pos, 4);
            int size = majorVersion == 4 ? syncsafe(tag, pos + 4) : (int) be32(tag, pos + 4);
            if (size <= 0 || pos + 10 + size > tag.length)
                break;
            if (id.equals("TIT2") || id.equals("TPE1") || id.equals("TALB")) {
                String value = id3Text(tag, pos + 10, size);
                if (id.equals("TIT2")) title = value;
                else if (id.equals("TPE1")) artist = value;
                else album = value;
            }
            pos += 10 + size;
        }
    }

    private static String id3Text(byte[] b, int off, int len) {
        int encoding = b[off];
        String text;
        switch (encoding) {
            case 1: text = new String(b, off + 1, len - 1, StandardCharsets.UTF_16); break;
            case 2: text = new String(b, off + 1, len - 1, StandardCharsets.UTF_16BE); break;
            case 3: text = new String(b, off + 1, len - 1, StandardCharsets.UTF_8); break;
            default: text = new String(b, off + 1, len - 1, StandardCharsets.ISO_8859_1); break;
        }
        int nul = text.indexOf('\0');
        return (nul >= 0 ? text.substring(0, nul) : text).trim();
    }

    // ------------------------------------------------------------------ MP4

    private void readBoxes(RandomAccessFile in, long pos, long end) throws IOException {
        while (pos + 8 <= end) {
            in.seek(pos);
            byte[] head = new byte[8];
            in.readFully(head);
            long size = be32(head, 0);
            String type = ascii(head, 4, 4);
            int headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < headerSize)
                return;
            long body = pos + headerSize;
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, body, pos + size);
            } else if (type.equals("mvhd")) {
                int version = in.read();
                in.skipBytes(3 + (version == 1 ? 16 : 8));
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                if (timescale > 0)
                    durationMs = duration * 1000 / timescale;
            } else if (type.equals("tkhd")) {
                int version = in.read();
                // times, track id, reserved, duration, reserved, layer, group, volume, reserved, matrix
                in.skipBytes(3 + (version == 1 ? 32 : 20) + 8 + 8 + 36);
                int w = in.readInt() >>> 16;
                int h = in.readInt() >>> 16;
                if (w > 0 && h > 0) {
                    width = w;
                    height = h;
                }
            }
            pos += size;
        }
    }

    // ------------------------------------------------------------------ bytes

    private static String ascii(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
    }

    private static long be32(byte[] b, int off) {
        return (b[off] & 0xffL) << 24 | (b[off + 1] & 0xffL) << 16 | (b[off + 2] & 0xffL) << 8 | (b[off + 3] & 0xffL);
    }

    private static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }
}
