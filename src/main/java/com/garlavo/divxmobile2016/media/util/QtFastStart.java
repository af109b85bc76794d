/*
 * Rewrites an MP4 in steps. readTopLevelAtoms lists the top-level atoms with their offsets and
 * sizes. fastStart then loads the first moov into memory, patches its chunk offsets through
 * patchChunkOffsets, and streams every other atom to the output with the moov inserted before the
 * first mdat. Input is always read by absolute position, and fastStart closes both files on every
 * path.
 */
package com.garlavo.divxmobile2016.media.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the moov atom of a QuickTime/MP4 file in front of its media data, so a renderer can start
 * playing before the whole file has arrived. The chunk offsets in every stco/co64 table are moved
 * by the size of the relocated moov.
 */
public class QtFastStart {

    private static final String TAG = QtFastStart.class.getSimpleName();

    /**
     * The file is not a readable atom structure (not QuickTime/MP4, or cut short).
     */
    public static class MalformedFileException extends Exception {
        public MalformedFileException(String message) {
            super(message);
        }
    }

    /**
     * The file is QuickTime/MP4 but cannot be rewritten (no moov or mdat, compressed moov, or
     * offsets that no longer fit a 32-bit stco table).
     */
    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String message) {
            super(message);
        }
    }

    /**
     * One top-level atom: its four-character type, the file offset of its header, and its size
     * including that header.
     */
    private static class Atom {
        final String type;
        final long start;
        final long size;

        Atom(String type, long start, long size) {
            this.type = type;
            this.start = start;
            this.size = size;
        }
    }

    /**
     * Writes the rewritten file to out and returns true; returns false, writing nothing, when the
     * moov atom already comes before the media data.
     */
    public static boolean fastStart(File in, File out) throws IOException, MalformedFileException, UnsupportedFileException {
        FileInputStream inStream = new FileInputStream(in);
        try {
            FileChannel input = inStream.getChannel();
            List<Atom> atoms = readTopLevelAtoms(input);

            Atom moov = null;
            Atom firstMdat = null;
            for (Atom atom : atoms) {
                // Only the first moov and the first mdat count; any later ones are copied through
                // as ordinary atoms.
                if ("moov".equals(atom.type) && moov == null) moov = atom;
                if ("mdat".equals(atom.type) && firstMdat == null) firstMdat = atom;
            }
            if (moov == null || firstMdat == null) {
                throw new UnsupportedFileException("no moov or mdat atom");
            }
            if (moov.start < firstMdat.start) {
                Log.d(TAG, "moov already in front of mdat");
                return false;
            }
            // ByteBuffer.allocate takes an int, and the whole moov is held in memory.
            if (moov.size > Integer.MAX_VALUE) {
                throw new UnsupportedFileException("moov atom too large");
            }

            ByteBuffer moovData = ByteBuffer.allocate((int) moov.size);
            readFully(input, moovData, moov.start);
            // Data between the new moov position and its old one moves back by the moov size.
            patchChunkOffsets(moovData, 8, moovData.limit(), firstMdat.start, moov.start, moov.size);
            // FileChannel.write sends the bytes from the buffer's position to its limit, so the
            // position must be back at 0.
            moovData.rewind();

            FileOutputStream outStream = new FileOutputStream(out);
            try {
                FileChannel output = outStream.getChannel();
                // The output holds the atoms before the first mdat, then the moov, then the rest
                // without the old moov. For example, ftyp at 0 (32 bytes), mdat at 32 (1000 bytes)
                // and moov at 1032 (500 bytes) become ftyp 0, moov 32, mdat 532, so a chunk offset
                // of 40 becomes 540.
                for (Atom atom : atoms) {
                    if (atom == firstMdat) {
                        output.write(moovData);
                    }
                    if (atom != moov) {
                        copy(input, atom.start, atom.size, output);
                    }
                }
            } finally {
                outStream.close();
            }
            return true;
        } finally {
            inStream.close();
        }
    }

    private static List<Atom> readTopLevelAtoms(FileChannel input) throws IOException, MalformedFileException {
        List<Atom> atoms = new ArrayList<>();
        long length = input.size();
        long pos = 0;
        ByteBuffer header = ByteBuffer.allocate(16);
        while (pos < length) {
            // Only 8 of the 16 bytes are read per step: the 32-bit size and the type.
            header.clear().limit(8);
            if (length - pos < 8) {
                throw new MalformedFileException("truncated atom header at " + pos);
            }
            readFully(input, header, pos);
            long size = header.getInt(0) & 0xFFFFFFFFL;
            String type = atomType(header, 4);
            // Size 1 means a 64-bit size follows the type; size 0 means the atom runs to the end
            // of the file.
            if (size == 1) {
                header.clear().limit(8);
                readFully(input, header, pos + 8);
                size = header.getLong(0);
            } else if (size == 0) {
                size = length - pos;
            }
            // A size below 8, which also catches a negative 64-bit size, or one past the end of
            // the file stops parsing instead of skipping ahead.
            if (type == null || size < 8 || size > length - pos) {
                throw new MalformedFileException("invalid atom at " + pos);
            }
            atoms.add(new Atom(type, pos, size));
            // Every size is at most length - pos, so the loop ends exactly at the file length or
            // throws.
            pos += size;
        }
        return atoms;
    }

    /**
     * Walks the atoms in data[from, to) and, inside the containers that lead to the sample tables,
     * moves every chunk offset in [movedFrom, movedTo) by delta.
     */
    private static void patchChunkOffsets(ByteBuffer data, int from, int to, long movedFrom, long movedTo, long delta)
            throws MalformedFileException, UnsupportedFileException {
        int pos = from;
        // from is 8 for the moov so its own header is skipped. Trailing bytes shorter than a
        // header are ignored.
        while (pos + 8 <= to) {
            long size = data.getInt(pos) & 0xFFFFFFFFL;
            String type = atomType(data, pos + 4);
            if (type == null || size < 8 || size > to - pos) {
                throw new MalformedFileException("invalid atom inside moov at " + pos);
            }
            int end = pos + (int) size;
            // Offsets inside a compressed moov cannot be reached without inflating it.
            if ("cmov".equals(type)) {
                throw new UnsupportedFileException("compressed moov atom");
            } else if ("trak".equals(type) || "mdia".equals(type) || "minf".equals(type) || "stbl".equals(type)) {
                // Only these containers are descended into; any other atom is skipped whole.
                patchChunkOffsets(data, pos + 8, end, movedFrom, movedTo, delta);
            } else if ("stco".equals(type) || "co64".equals(type)) {
                boolean wide = "co64".equals(type);
                int entrySize = wide ? 8 : 4;
                // Table layout: 8-byte header, 4 bytes of version and flags, the entry count at
                // +12, and entries from +16.
                long count = data.getInt(pos + 12) & 0xFFFFFFFFL;
                // count is a long, so count * entrySize cannot overflow before this check.
                if (16 + count * entrySize > size) {
                    throw new MalformedFileException(type + " table longer than its atom");
                }
                for (int i = 0; i < count; i++) {
                    int at = pos + 16 + i * entrySize;
                    long offset = wide ? data.getLong(at) : data.getInt(at) & 0xFFFFFFFFL;
                    // Only offsets into the moved range change. Offsets before the first mdat, or
                    // from the old moov position on, stay valid.
                    if (offset < movedFrom || offset >= movedTo) continue;
                    offset += delta;
                    if (wide) {
                        data.putLong(at, offset);
                    } else if (offset > 0xFFFFFFFFL) {
                        throw new UnsupportedFileException("chunk offset does not fit stco");
                    } else {
                        data.putInt(at, (int) offset);
                    }
                }
            }
            pos = end;
        }
    }

    /**
     * Returns the four characters at index, or null when they are not printable ASCII.
     */
    private static String atomType(ByteBuffer buffer, int index) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            int c = buffer.get(index + i) & 0xFF;
            // A non-printable byte returns null, which makes the callers throw
            // MalformedFileException.
            if (c < 0x20 || c > 0x7E) return null;
            chars[i] = (char) c;
        }
        return new String(chars);
    }

    private static void readFully(FileChannel input, ByteBuffer buffer, long position) throws IOException {
        // read(buffer, position) may return fewer bytes than asked, so it loops, advancing only
        // the local position and never the channel's own.
        while (buffer.hasRemaining()) {
            int n = input.read(buffer, position);
            if (n < 0) throw new IOException("unexpected end of file");
            position += n;
        }
        // Leaves the buffer readable from index 0 up to the bytes read.
        buffer.flip();
    }

    private static void copy(FileChannel input, long start, long size, FileChannel output) throws IOException {
        long done = 0;
        while (done < size) {
            // transferTo can move fewer bytes than asked, so it repeats; a result of 0 or less is
            // treated as stuck rather than looped on.
            long n = input.transferTo(start + done, size - done, output);
            if (n <= 0) throw new IOException("copy stopped at " + (start + done));
            done += n;
        }
    }
}
