/*
 * Checks the MP4 fast-start rewrite end to end on small files built in memory. box builds a box
 * with a size prefix and a four-letter type from child byte arrays, offsets builds a chunk-offset
 * table with 4- or 8-byte entries, and trak nests such a table four levels deep, so a test can
 * write ftyp, mdat and moov in that order to a temporary file. The first test checks that the
 * output puts moov before mdat, that every chunk offset, moved by moov's length, still points at
 * its chunk, and that a second run changes nothing. The second test checks the two kinds of
 * refusal.
 */
package com.garlavo.divxmobile2016.media.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Fast start moves the moov box in front of mdat and keeps each chunk offset on its data. */
@RunWith(RobolectricTestRunner.class)
public class QtFastStartTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes a 4-byte big-endian size that counts the 8 header bytes, then the type's 4 ASCII
     * bytes, then the children back to back. For example, an mdat holding 11 and 12 bytes of data
     * comes out 31 bytes long.
     */
    private static byte[] box(String type, byte[]... children) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] child : children) body.write(child, 0, child.length);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    /** A stco (4-byte) or co64 (8-byte) table with the given offsets. */
    private static byte[] offsets(String type, long... values) {
        // The body is 4 zero bytes of version and flags, a 4-byte entry count, then one entry per
        // value. Two stco offsets make a 24-byte box, and so does one co64 offset.
        boolean wide = "co64".equals(type);
        ByteBuffer table = ByteBuffer.allocate(8 + values.length * (wide ? 8 : 4)).putInt(0).putInt(values.length);
        for (long value : values) {
            // The int cast keeps only the low 32 bits, which is enough for the small offsets these
            // tests use.
            if (wide) table.putLong(value); else table.putInt((int) value);
        }
        return box(type, table.array());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Four 8-byte headers (trak, mdia, minf, stbl) lie between the start of the trak and the
     * table, and the offset arithmetic in the test relies on that.
     */
    private static byte[] trak(byte[] table) {
        return box("trak", box("mdia", box("minf", box("stbl", table))));
    }

    @Test
    public void movesMoovInFrontOfMdatAndFixesChunkOffsets() throws Exception {
        // A 12-byte body, so ftyp is 20 bytes long.
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isom".getBytes(StandardCharsets.US_ASCII));
        byte[] chunkA = "first-chunk".getBytes(StandardCharsets.US_ASCII);
        byte[] chunkB = "second-chunk".getBytes(StandardCharsets.US_ASCII);
        byte[] mdat = box("mdat", chunkA, chunkB);
        // The first chunk starts after ftyp and mdat's 8-byte header, at 20 + 8 = 28. The second
        // follows 11 bytes later, at 39.
        long offsetA = ftyp.length + 8;
        long offsetB = offsetA + chunkA.length;
        // One stco table and one co64 table, so both entry widths have to be rewritten.
        byte[] moov = box("moov", trak(offsets("stco", offsetA, offsetB)), trak(offsets("co64", offsetB)));

        File in = mFolder.newFile("clip.mp4");
        // moov goes last, behind the data, which is the layout fast start is meant to change.
        Files.write(in.toPath(), concat(ftyp, mdat, moov));
        File out = new File(mFolder.getRoot(), "clip_fast.mp4");

        assertTrue(QtFastStart.fastStart(in, out));

        byte[] result = Files.readAllBytes(out.toPath());
        // The output has the same length because the boxes are only reordered, with nothing added
        // or dropped.
        assertEquals(in.length(), result.length);
        ByteBuffer buffer = ByteBuffer.wrap(result);
        assertEquals("moov", new String(result, ftyp.length + 4, 4, StandardCharsets.US_ASCII));
        assertEquals("mdat", new String(result, ftyp.length + moov.length + 4, 4, StandardCharsets.US_ASCII));

        // stco of the first trak: ftyp, moov, trak, mdia, minf, stbl headers, then stco's own.
        int stco = ftyp.length + 8 + 8 * 4;
        assertEquals("stco", new String(result, stco + 4, 4, StandardCharsets.US_ASCII));
        // Entries start after the 8-byte header, the 4 bytes of version and flags and the 4-byte
        // count, so they sit at 16 and 20.
        long newA = buffer.getInt(stco + 16);
        long newB = buffer.getInt(stco + 20);
        // Putting moov in front of mdat pushes every chunk back by exactly moov's length.
        assertEquals(offsetA + moov.length, newA);
        // Reading the bytes at the new offsets proves they still land on the chunk data.
        assertArrayEquals(chunkA, Arrays.copyOfRange(result, (int) newA, (int) newA + chunkA.length));
        assertArrayEquals(chunkB, Arrays.copyOfRange(result, (int) newB, (int) newB + chunkB.length));
        // Skipping the whole stco box, using its own size field, and then the second trak's four
        // headers reaches the co64 box.
        int co64 = stco + buffer.getInt(stco) + 8 * 4;
        assertEquals("co64", new String(result, co64 + 4, 4, StandardCharsets.US_ASCII));
        // Read as an 8-byte entry at the same position 16, it must hold the same shifted offset as
        // the stco entry for chunk B.
        assertEquals(newB, buffer.getLong(co64 + 16));

        // The result is fast-started already: nothing more to do, and nothing written.
        File again = new File(mFolder.getRoot(), "clip_again.mp4");
        // A file whose moov already comes first gives false, and no output file is created.
        assertFalse(QtFastStart.fastStart(out, again));
        assertFalse(again.exists());
    }

    @Test
    public void refusesFilesThatAreNotMp4() throws Exception {
        File text = mFolder.newFile("notes.mp4");
        Files.write(text.toPath(), "this is plain text, not a movie".getBytes(StandardCharsets.US_ASCII));
        try {
            // The text's leading bytes don't form a valid box structure, so it is rejected with
            // MalformedFileException.
            QtFastStart.fastStart(text, new File(mFolder.getRoot(), "text_out.mp4"));
            fail("plain text was taken for an MP4");
        } catch (QtFastStart.MalformedFileException expected) {
        }

        File noMoov = mFolder.newFile("nomoov.mp4");
        // The boxes here are well formed, but with no moov the file is refused with
        // UnsupportedFileException instead of being rewritten.
        Files.write(noMoov.toPath(), concat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII)), box("mdat", new byte[16])));
        try {
            QtFastStart.fastStart(noMoov, new File(mFolder.getRoot(), "nomoov_out.mp4"));
            fail("a file without moov was rewritten");
        } catch (QtFastStart.UnsupportedFileException expected) {
        }
    }
}
