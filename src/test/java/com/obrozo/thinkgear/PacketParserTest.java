/*
 * Drives PacketParser byte by byte through packets built by Readings.packet and checks the
 * messages that reach the Readings handler as "what:arg1" strings. parse posts from the test
 * thread, so await(0) only has to idle the main looper once to deliver them.
 */
package com.obrozo.thinkgear;

import static com.obrozo.thinkgear.Readings.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketParserTest
{
    final Readings readings = new Readings();

    /** Feeds the bytes and counts the packets that parse ended. */
    static int ends(PacketParser parser, byte[] bytes)
    {
        int ends = 0;
        for (byte b : bytes)
            if (parser.parse(b) == 5)
                ends++;
        return ends;
    }

    @Test
    public void postsEachReadingOfTheStream() throws Exception
    {
        PacketParser parser = new PacketParser(null, readings.handler, true);
        // The raw row's two bytes 0xFF 0x38 form 0xFF38, which as a short is -200.
        ends(parser, packet(0x80, 2, 0xFF, 0x38));
        // The power row of length 24 holds eight 3-byte big-endian values: 0x80 0 1 gives 8388609,
        // 0 1 0 gives 256 and 0x12 0x34 0x56 gives 1193046.
        ends(parser, packet(0x02, 26, 0x83, 24, 0x80, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0, 1, 0, 0x12,
                0x34, 0x56, 0x04, 60, 0x05, 40));
        ends(parser, packet(0x16, 99));
        assertEquals(Arrays.asList("128:-200", "2:26", "131:[8388609, 2, 3, 4, 5, 6, 256, 1193046]", "4:60", "5:40",
                "22:99"), readings.await(0));
    }

    @Test
    public void droppedPacketsDeliverNothingAndTheNextStillParses() throws Exception
    {
        PacketParser parser = new PacketParser(null, readings.handler, true);
        byte badChecksum[] = packet(0x04, 60);
        // Byte 5 is the checksum of this two-byte payload, so the mismatch sends parse back to
        // stage 0 without an end.
        badChecksum[5]++;
        assertEquals(0, ends(parser, badChecksum));
        // 171 is above 0xAA, so the length drops the packet, and 0x04 0x01 are skipped while parse
        // waits for a sync byte.
        assertEquals(0, ends(parser, new byte[] {(byte)0xAA, (byte)0xAA, (byte)171, 0x04, 0x01}));
        // A length byte of 0xAA is one more sync byte.
        assertEquals(1, ends(parser, new byte[] {(byte)0xAA}) + ends(parser, packet(0x05, 40)));
        assertEquals(Arrays.asList("5:40"), readings.await(0));
    }

    @Test
    public void extendedUnknownAndRawRowsAreSteppedOverWhenRawIsOff() throws Exception
    {
        PacketParser parser = new PacketParser(null, readings.handler, false);
        // 0x55 is skipped, 0x90 and 0x03 match no code and are stepped over by their lengths, and
        // the raw row is not posted because raw is off.
        ends(parser, packet(0x55, 0x90, 2, 1, 2, 0x03, 7, 0x80, 2, 0, 5, 0x04, 60));
        assertEquals(Arrays.asList("4:60"), readings.await(0));
    }

    @Test
    public void withoutHandlerPostsNothingAndStillEndsPackets()
    {
        PacketParser parser = new PacketParser(null, null, true);
        byte bytes[] = packet(0x04, 60);
        assertEquals(0, ends(parser, Arrays.copyOf(bytes, 5)));
        assertEquals(5, parser.parse(bytes[5]));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
