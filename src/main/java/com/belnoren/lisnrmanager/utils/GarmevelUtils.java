/*
 * Converts between payload byte arrays and strings, treating each byte as two 4-bit nybbles.
 * bytesToPayloadString shows bytes as printable ASCII characters, and
 * bytesToPayloadStringDigitsOnly renders them as uppercase hex digits.
 * validateAndConvertIntegerStringToBytes packs a decimal digit string into bytes, two digits per
 * byte. nybbleToChar and toBinary are the shared helpers.
 */
package com.belnoren.lisnrmanager.utils;

import java.util.ArrayList;
import java.util.List;

public class GarmevelUtils {

    /**
     * @param data payload bytes to be converted to a string
     */
    @Deprecated
    public static String bytesToPayloadString(byte[] data) {
        StringBuilder dataString = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            byte dataNybbleLow = (byte) (data[i] & 0x0F);
            // Masking with 0xF0 before shifting keeps the high nybble in 0..15 even for negative
            // bytes; for example, 0xC3 gives 12 and 3.
            byte dataNybbleHigh = (byte) ((data[i] & 0xF0) >> 4);
            dataString.append(nybbleToChar(dataNybbleHigh));
            dataString.append(nybbleToChar(dataNybbleLow));
            dataString.append(" ");
        }

        // Parsing each hex pair back gives the byte's unsigned value, so each byte yields one
        // character; for example, 0x41 becomes 'A' and 0x0A becomes U+FFFD.
        String[] strSplit = dataString.toString().split(" ");
        dataString = new StringBuilder();

        for (String s : strSplit) {
            char chr = (char) Integer.parseInt(s, 16);
            if (chr >= 32 && chr <= 126) {
                dataString.append(chr);
            } else {
                dataString.append('\uFFFD');
            }
        }

        return dataString.toString();
    }

    private static char nybbleToChar(byte data) {
        char dataChar;
        // Expects 0..15: values 0..9 map to '0'..'9' and 10..15 to 'A'..'F'.
        if (data <= 9) {
            dataChar = (char) ('0' + data);
        } else {
            dataChar = (char) ('A' + (data - 10));
        }
        return dataChar;
    }

    public static String bytesToPayloadStringDigitsOnly(byte[] data) {
        StringBuilder dataString = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            byte dataNybbleLow = (byte) (data[i] & 0x0F);
            byte dataNybbleHigh = (byte) ((data[i] & 0xF0) >> 4);
            dataString.append(nybbleToChar(dataNybbleHigh));
            dataString.append(nybbleToChar(dataNybbleLow));
        }
        String resultString = dataString.toString();
        // Drop the padding zero added for odd-length payloads
        if (resultString.startsWith("0")) {
            resultString = resultString.substring(1);
        }
        return resultString;
    }

    /**
     * Packs a decimal digit string into bytes, one digit per nybble.
     */
    public static byte[] validateAndConvertIntegerStringToBytes(String payloadString) {
        List<String> payloadParts = new ArrayList<String>();
        Integer partitionSize = 2;

        // A leading zero evens the length so the string splits into two-digit pairs; for example,
        // "123" becomes "0123", then "01" and "23", giving bytes 0x01 and 0x23.
        if (payloadString.length() % 2 != 0) {
            payloadString = "0" + payloadString;
        }

        Integer payloadLength = payloadString.length();
        for (int i = 0; i < payloadLength; i += partitionSize) {
            payloadParts.add(payloadString.substring(i, Math.min(payloadLength, i + partitionSize)));
        }

        byte[] payloadInBytes = new byte[payloadParts.size()];
        for (int i = 0; i < payloadParts.size(); i++) {
            String twoDigitString = payloadParts.get(i);

            // A character other than a decimal digit makes Long.parseLong throw
            // NumberFormatException.
            Long firstDigit = Long.parseLong(String.valueOf(twoDigitString.charAt(0)), 10);
            Long secondDigit = Long.parseLong(String.valueOf(twoDigitString.charAt(1)), 10);
            String byteString = toBinary(firstDigit, 4) + toBinary(secondDigit, 4);
            int intByte = Integer.parseInt(byteString, 2);
            payloadInBytes[i] = (byte) intByte;
        }

        return payloadInBytes;
    }

    public static String toBinary(long x, int len) {
        if (len > 0) {
            // Left-pads with zeros to len characters, so toBinary(5, 4) gives "0101". Longer
            // binary strings are returned unchanged, and len of zero or less returns null.
            return String.format("%" + len + "s", Long.toBinaryString(x)).replaceAll(" ", "0");
        }
        return null;
    }
}
