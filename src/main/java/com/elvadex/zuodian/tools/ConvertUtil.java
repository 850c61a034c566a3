/*
 * Converts between ints and byte arrays. The int and short writers produce big-endian bytes. The
 * one-argument readers read big-endian from index 0. The offset readers read little-endian from
 * the offset, so bytes written here and read back with an offset reader come out reversed.
 */
package com.elvadex.zuodian.tools;

public class ConvertUtil {

    /**
     * Byte array to int :4 byte(32) -> int
     */
    public static int byteArrayToInt(byte[] b) {

        // An empty array returns 0 rather than throwing.
        if (b.length == 0) {

            return 0;
        }

        int value = 0;

        // Longer arrays use only their first four bytes: {0, 0, 1, 2, 9} gives 258.
        if (b.length >= 4) {

            for (int i = 0; i < 4; i++) {

                int shift = (4 - 1 - i) * 8;

                value += (b[i] & 0x000000FF) << shift;
            }
        } else {

            // Fewer than four bytes are read as one big-endian number: {1, 2} gives 258.
            int len = b.length - 1;

            for (int i = len; i >= 0; i--) {

                int shift = (len - i) * 8;

                value += (b[i] & 0x000000FF) << shift;
            }
        }

        return value;
    }


    /**
     * Reads four bytes little-endian starting at offset: {2, 1, 0, 0} at offset 0 gives 258.
     * offset + 3 must be inside the array or indexing throws.
     */
    public static int byteArrayToInt(byte[] b, int offset) {

        if (b.length == 0) {

            return 0;
        }

        int value = 0;

        if (b.length >= 4) {

            for (int i = 0; i < 4; i++) {

                int shift = (i) * 8;

                value += (b[i + offset] & 0x000000FF) << shift;
            }
        } else {

            // This branch ignores offset and reads big-endian, like the one-argument form.
            int len = b.length - 1;

            for (int i = len; i >= 0; i--) {

                int shift = (len - i) * 8;

                value += (b[i] & 0x000000FF) << shift;
            }
        }

        return value;
    }

    /**
     * Same scheme with two bytes: {0x34, 0x12} at offset 0 gives 0x1234 = 4660.
     */
    public static int byteArrayToShort(byte[] b, int offset) {

        if (b.length == 0) {

            return 0;
        }

        int value = 0;

        if (b.length >= 2) {

            for (int i = 0; i < 2; i++) {

                int shift = (i) * 8;

                value += (b[i + offset] & 0x000000FF) << shift;
            }
        } else {

            int len = b.length - 1;

            for (int i = len; i >= 0; i--) {

                int shift = (len - i) * 8;

                value += (b[i] & 0x000000FF) << shift;
            }
        }

        return value;
    }


    /**
     * Byte array to short :2 byte(16) -> int
     */
    public static int byteArrayToShort(byte[] b) {

        // Only exactly two bytes are read; any other length returns 0.
        if (b.length == 2) {

            // Summing in a short makes the result signed: {0xFF, 0xFE} gives -2, not 65534.
            short value = 0;

            for (int i = 0; i < 2; i++) {

                int shift = (2 - 1 - i) * 8;

                value += (b[i] & 0x000000FF) << shift;
            }

            return value;
        } else {

            return 0;
        }
    }

    /**
     * int to byte
     */
    public static byte[] intToByteArray(int i) {

        byte[] b = new byte[4];

        // Most significant byte first: 0x55 gives {0, 0, 0, 0x55}.
        b[0] = (byte) ((i >> 24) & 0xFF);

        b[1] = (byte) ((i >> 16) & 0xFF);

        b[2] = (byte) ((i >> 8) & 0xFF);

        b[3] = (byte) (i & 0xFF);

        return b;
    }


    /**
     * short to byte
     */
    public static byte[] shortToByteArray(short i) {

        byte[] b = new byte[2];

        b[0] = (byte) ((i >> 8) & 0xFF);

        b[1] = (byte) (i & 0xFF);

        return b;
    }

}
