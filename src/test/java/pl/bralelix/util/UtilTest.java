/*
 * Unit tests for the util package: bit streams written and read back in both byte orders, with
 * checkpoints that assert the stream position. They also cover HashList keeping keys in insertion
 * order with index access, and NameComparator sorting Named items by name.
 */
package pl.bralelix.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pl.bralelix.util.binary.BitInputStream;
import pl.bralelix.util.binary.BitOutputStream;
import pl.bralelix.util.binary.BitStreamException;
import pl.bralelix.util.collections.HashList;
import pl.bralelix.util.collections.NameComparator;
import pl.bralelix.util.interfaces.Named;

public class UtilTest {

    @Test
    public void bitStreamsReadBackWhatWasWrittenInBothByteOrders() throws Exception {
        for (ByteOrder order : asList(ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN)) {
            BitOutputStream out = new BitOutputStream(order);
            out.writeBit(true);
            out.writeBit(false);
            out.writeNumber(5, 3);
            out.writeByte((byte) 0x7f);
            out.writeBcd(1234, 4);
            out.writeShort((short) 0x12f0);
            out.writeInt(200);
            out.writeInt(-2);
            // "abc" goes into a 5-byte field padded with byte 0, and readString(5) must give back
            // "abc" without the padding.
            out.writeString("abc", 5, (byte) 0, "ISO-8859-2");
            out.checkpoint(19);
            // "ż" is 2 bytes in UTF-8, so the position moves from 19 to 21.
            out.writeString("ż", "UTF-8");
            out.checkpoint(21);

            BitInputStream in = new BitInputStream(out.getBytes(), order);
            assertTrue(in.readBit());
            assertTrue(!in.readBit());
            assertEquals(5, in.readNumber(3));
            assertEquals(0x7f, in.readByte());
            assertEquals(1234, in.readBcd(4));
            assertEquals(0x12f0, in.readShort());
            // The byte order is the failure message, so a failure shows which of the two passes
            // broke.
            assertEquals(order.toString(), 200, in.readInt());
            assertEquals(-2, in.readInt());
            assertEquals("abc", in.readString(5));
            in.checkpoint(19);
            assertEquals("ż", in.readString(2, "UTF-8"));
            in.checkpoint(21);
        }
    }

    @Test(expected = BitStreamException.class)
    public void aCheckpointAtAnotherAddressThrows() throws Exception {
        BitInputStream in = new BitInputStream(new byte[4], ByteOrder.BIG_ENDIAN);
        in.readShort();
        // readShort has already consumed 2 bytes, so the position is past 1 and the checkpoint
        // throws.
        in.checkpoint(1);
    }

    @Test
    public void hashListKeepsInsertionOrderAndIndexes() {
        HashList<String, Integer> list = new HashList<>();
        list.put("a", 1);
        list.put("b", 2);
        list.put("c", 3);
        // Putting an existing key replaces its value in place and returns the old value, 2.
        assertEquals(Integer.valueOf(2), list.put("b", 20));
        assertNull(list.put("d", 4));
        // Putting with an index moves the existing key "d" to position 0 with value 40 rather than
        // adding a second entry, as the key list d, b, c shows.
        list.put("d", 40, 0);
        list.removeByKey("a");

        assertEquals(asList("d", "b", "c"), list.getKeys());
        assertEquals(asList(40, 20, 3), list.getValues());
        assertEquals(2, list.indexOf("c"));
        HashList<String, Integer> copy = new HashList<>();
        copy.putAll(list);
        assertEquals(list.getKeys(), copy.getKeys());
        // Removing index 1 takes out "b" (value 20), which shifts "c" (value 3) into index 1.
        assertEquals(Integer.valueOf(20), list.removeByIndex(1));
        assertEquals(Integer.valueOf(3), list.getByIndex(1));
    }

    @Test
    public void namedItemsAreOrderedByName() {
        List<Named> items = new ArrayList<>();
        for (String name : asList("VERSA", "GPRS-T1", "MICRA")) {
            // Named is used here as a functional interface whose single method gives the name.
            items.add(() -> name);
        }
        // Ascending order by name gives GPRS-T1, MICRA, VERSA.
        items.sort(new NameComparator());
        assertEquals("GPRS-T1", items.get(0).getName());
        assertEquals("VERSA", items.get(2).getName());
    }
}
