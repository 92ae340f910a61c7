/*
 * Pins the digit and byte conversions with worked values: two decimal digits packed per byte, both
 * ways back to text, and binary padding.
 */
package com.belnoren.lisnrmanager.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GarmevelUtilsTest {

    @Test
    public void digitsPackTwoANybbleWithALeadingZeroForOddLengths() {
        // An odd length gets a leading zero digit: "12345" becomes 0 1 2 3 4 5, three bytes 0x01
        // 0x23 0x45, while "1234" needs no padding.
        assertArrayEquals(new byte[] {0x01, 0x23, 0x45},
                GarmevelUtils.validateAndConvertIntegerStringToBytes("12345"));
        assertArrayEquals(new byte[] {0x12, 0x34},
                GarmevelUtils.validateAndConvertIntegerStringToBytes("1234"));
        assertArrayEquals(new byte[] {(byte) 0x99},
                GarmevelUtils.validateAndConvertIntegerStringToBytes("99"));
    }

    @Test
    public void digitsOnlyFormDropsOneLeadingZero() {
        assertEquals("12345", GarmevelUtils.bytesToPayloadStringDigitsOnly(new byte[] {0x01, 0x23, 0x45}));
        assertEquals("1234", GarmevelUtils.bytesToPayloadStringDigitsOnly(new byte[] {0x12, 0x34}));
        // Only one leading zero is dropped: 00 00 12 reads as the six digits 000012, and dropping
        // one leaves 00012.
        assertEquals("00012", GarmevelUtils.bytesToPayloadStringDigitsOnly(new byte[] {0x00, 0x00, 0x12}));
        assertEquals("99", GarmevelUtils.bytesToPayloadStringDigitsOnly(new byte[] {(byte) 0x99}));
    }

    @Test
    public void allCharactersFormKeepsPrintableAsciiAndReplacesTheRest() {
        assertEquals("Hi~", GarmevelUtils.bytesToPayloadString(new byte[] {0x48, 0x69, 0x7E}));
        assertEquals("\uFFFD\uFFFD\uFFFD",
                GarmevelUtils.bytesToPayloadString(new byte[] {0x01, 0x7F, (byte) 0xA5}));
    }

    @Test
    public void toBinaryPadsToTheLengthAndGivesNullForNoLength() {
        assertEquals("0101", GarmevelUtils.toBinary(5, 4));
        // The length is a minimum, not a cap: 18 needs five bits and keeps all of them.
        assertEquals("10010", GarmevelUtils.toBinary(18, 4));
        assertNull(GarmevelUtils.toBinary(5, 0));
    }
}
