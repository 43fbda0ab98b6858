/*
 * Converts between hex strings, byte and int arrays, binary digit strings and decimal text, and
 * computes checksums over hex data. Hex strings are read two digits per byte, in order, and a
 * trailing odd digit is dropped. Several helpers build on others: countEle uses hexToBinaryString
 * to find the sign, makeReverse goes through hexStringToByte and bytesToHexString, and
 * countCheckOut sums the ints from hexStringToInt.
 */
package com.pelvitix.battery.main.utils;

import android.util.Log;

import java.math.BigInteger;
import java.text.DecimalFormat;

public class NumUtils {

    /**
     * HEX conversion
     * Convert a hex string to bytes; a trailing odd digit is ignored
     * @param inHex String
     * @return byte
     */
    public static byte[] hexStringToByte(String inHex) {
        // toByte maps only the uppercase digits 0-9 and A-F, so "1F" gives 16 | 15 = 31.
        int hexlen = inHex.length() / 2;
        byte[] result = new byte[hexlen];
        char[] chars = inHex.toCharArray();
        for (int i = 0; i < hexlen; i++) {
            int j = i * 2;
            int high = toByte(chars[j]) << 4;
            result[i] = (byte) (toByte(chars[j + 1]) | high);
        }
        return result;
    }

    public static int[] hexStringToInt(String inHex) {
        int hexlen = (inHex.length()) / 2;
        int[] result = new int[(hexlen)];
        int j = 0;
        for (int i = 0; i < hexlen; i++) {
            j = i * 2;
            // parseInt accepts either case, so "0aFF" gives [10, 255].
            result[i] = Integer.parseInt(inHex.substring(j, j + 2), 16);
        }
        return result;
    }

    private static byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            // Null or empty input gives null rather than an empty string.
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Masking to 0..255 and padding keeps two digits per byte, so {0x0A, -1} gives "0AFF".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toUpperCase();
    }

    public static String getCRC(String str) {
        String newStr = str.replace(" ", "");
        int len = newStr.length();
        // Odd-length input returns "0000" without computing anything.
        if (len % 2 != 0) {
            return "0000";
        }
        int size = len / 2;
        byte[] valBytes = new byte[size];

        for (int i = 0; i < size; i++) {
            valBytes[i] = (byte) Integer.parseInt(newStr.substring(i * 2, (i + 1) * 2), 16);

        }
        return getCRC(valBytes);
    }


    public static String getCRC(byte[] buffer) {
        // This is a bitwise reflected CRC-16 that starts from 0xFFFF with polynomial 0xA001. Each
        // byte is XORed into the low end and shifted out one bit at a time, and the polynomial is
        // XORed in whenever a 1 bit leaves. The value never exceeds 16 bits, so the result has at
        // most four hex digits.
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i, j;
        for (i = 0; i < buffer.length; i++) {
            CRC ^= (buffer[i] & 0x000000ff);
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }
        String crcString = Integer.toHexString(CRC).toUpperCase();
        // Short results are left-padded into "0000", so "AB" becomes "00AB".
        if (crcString.length() != 4) {
            StringBuffer sb = new StringBuffer("0000");
            crcString = sb.replace(4 - crcString.length(), 4, crcString).toString();
        }
        // The two bytes are swapped so the low byte comes first: a CRC of 0x1234 returns "3412".
        return crcString.substring(2, 4) + crcString.substring(0, 2);
    }

    /**
     * convert two bytes (low byte first) to int
     */
    public static int bytes2Int(byte[] tempBytes) {
        // The low byte comes first: {0x34, 0x12} gives 0x1234, which is 4660. The array needs at
        // least two bytes.
        int targets = (tempBytes[0] & 0xff);
        targets |= ((tempBytes[1] & 0xff) << 8);
        return targets;
    }

    /**
     * int string convert to hex
     * @param data string format
     * @return hex string format
     */
    public static String intStringToHex(String data){
        BigInteger bi = new BigInteger(data);
        // No padding is added: "255" gives "FF" and "5" gives "5".
        return bi.toString(16).toUpperCase();
    }

    /**
     * int string convert to hex
     * @param data string format
     * @return hex string format
     */
    public static String twoIntStringToHex(String data){
        BigInteger bi = new BigInteger(data);
        String hex = bi.toString(16).toUpperCase();
        // Any length other than two gets one leading zero, so "10" gives "0A" and "256" gives
        // "0100".
        if(hex.length() != 2){
            hex = "0" + hex;
        }
        return hex;
    }

    /** hex string convert to ASCII string*/
    public static String convertHexToAscIIString(String hex)
    {
        // initial StringBuilder
        StringBuilder sb = new StringBuilder();
        // Each pair becomes one char, so "4142" gives "AB"; a trailing odd digit is skipped.
        for( int i=0; i<hex.length()-1; i+=2 ){
            // format to two Hex num
            String output = hex.substring(i, (i + 2));
            // convert hex to dec
            int decimal = Integer.parseInt(output, 16);
            // change dec to acsii
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    /**
     * string change to hex string
     */
    public static byte[] strTo16(String str) {
        String hexString = "";
        for (int j = 0; j < str.length(); j++) {
            // Char codes are joined without padding and then split back into bytes two digits at a
            // time, so "AB" becomes "4142" and then {0x41, 0x42}. An empty string returns null.
            hexString += Integer.toHexString(str.charAt(j));
        }
        if (hexString.length() < 1) {
            return null;
        }
        byte[] by = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            by[i] = (byte) (Integer.parseInt(
                    hexString.substring(i * 2, i * 2 + 1), 16) * 16 + Integer
                    .parseInt(hexString.substring(i * 2 + 1, i * 2 + 2), 16));
        }
        return by;
    }

    public static String hexToBinaryString(String hexString){
        String binString = Integer.toBinaryString(Integer.valueOf(hexString, 16));
        StringBuilder sb = new StringBuilder();
        // Pads to 16 digits, so "00A0" (160) gives "0000000010100000". This fixed width lets
        // countEle read the top bit of a four-digit value at index 0.
        if (binString.length() != 16) {
            int len = 16 - binString.length();
            for (int i = 0; i < len; i++) {
                sb.append("0");
            }
            binString = sb.append(binString).toString();
        }
        return binString;
    }

    public static String twoHexToBinaryString(String hexString){
        String binString = Integer.toBinaryString(Integer.valueOf(hexString, 16));
        StringBuilder sb = new StringBuilder();
        // Pads on the left to 32 digits, so "1" gives 31 zeros followed by "1".
        if (binString.length() != 32) {
            int len = 32 - binString.length();
            for (int i = 0; i < len; i++) {
                sb.append("0");
            }
            sb.append(binString);
        }
        return sb.toString();
    }

    public static String keepTwo(double a) {
        // Rounds to two decimals, so 3.14159 gives "3.14".
        DecimalFormat fnum = new DecimalFormat("0.00");
        return fnum.format(a);
    }

    public static boolean isNotZero(String time){
        int len = time.length();
        // Each character is read as a decimal digit. An empty string gives false here and true in
        // isAllZero.
        for(int i = 0; i < len; i++){
            if(Integer.parseInt(time.substring(i, i + 1)) != 0){
                return true;
            }
        }
        return false;
    }

    public static boolean isAllZero(String time){
        int len = time.length();
        for(int i = 0; i < len; i++){
            if(Integer.parseInt(time.substring(i, i + 1)) != 0){
                return false;
            }
        }
        return true;
    }

    public static String makeReverse(String inHex) {
        byte[] src = hexStringToByte(inHex);

        // invert every bit
        for(int i = 0; i < src.length; i++){
            byte oldV = src[i];
            src[i] = (byte) ~oldV;
        }

        return bytesToHexString(src);
    }

    /**
     * Sums the bytes of hexData and returns the two's complement of the sum.
     * @param hexData hex string of the bytes to sum
     * @return the last four hex digits of the complement, or an empty string if it is shorter
     */
    public static String countCheckOut(String hexData) {
        int dec_sum = 0;
        int[] newData = NumUtils.hexStringToInt(hexData);
        for (int i = 0; i < newData.length; i++) {
            dec_sum += newData[i];
        }
        // For "0102" the sum is 3, and its complement, -3, prints as "fffffffd", whose last four
        // digits give "FFFD". A zero sum prints as "0", which is too short and gives the empty
        // string.
        String hex_sum = Integer.toHexString(~dec_sum + 1);

        if (hex_sum.length() > 4) {
            return hex_sum.substring(hex_sum.length() - 4, hex_sum.length())
                    .toUpperCase();
        } else if (hex_sum.length() == 4) {
            return hex_sum.toUpperCase();
        } else {
            return "";
        }
    }

    public static double countEle(String hexCode){
        double ele;

        String eleBinary = NumUtils.hexToBinaryString(hexCode);
        Log.d("johnson", "data is " + hexCode + ", eleBinary is " + eleBinary);

        int firstBit = Integer.parseInt(eleBinary.substring(0, 1));
        // A leading 1 marks a negative 16-bit value. "FF9C" is 65436, so -(65536 - 65436) = -100,
        // and dividing by 100 gives -1.0, while "01F4" gives 5.0.
        if(firstBit == 0){
            ele = Integer.parseInt(hexCode, 16);
        }else{
            ele = -(65536 - Integer.parseInt(hexCode, 16));
        }
        return ele/100.0d;
    }

    public static int countTemp(String hexCode){
        int temp = Integer.parseInt(hexCode, 16);
        // For "0BB5" the value 2997 minus 2731 gives 266.
        return temp - 2731;
    }
}
