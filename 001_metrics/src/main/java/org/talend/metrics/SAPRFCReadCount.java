package org.talend.metrics;

public final class SAPRFCReadCount {

    private SAPRFCReadCount() { }

    /**
     * Counts the UTF-8 byte length from the chars, without encoding them. E.g. "aé€" gives 1 + 2 +
     * 3 = 6.
     */
    public static void add(String val) {
        if(val != null && !val.isEmpty()) {
            int sum = 0;
            for(int i = 0; i < val.length(); i++) {
                sum += getUtf8BytesLength(val.charAt(i));
            }
            DataReadTracker.add(sum);
        }
    }

    public static void add(char[] val) {
        // Null or empty arrays record nothing.
        if(val != null && val.length != 0) {
            int sum = 0;
            for(int i = 0; i < val.length; i++) {
                sum += getUtf8BytesLength(val[i]);
            }
            DataReadTracker.add(sum);
        }
    }

    /**
     * Returns the number of bytes the given UTF-16 char takes once encoded in UTF-8
     * (1 for up to 0x7f, 2 for up to 0x7ff, 3 otherwise).
     *
     * @param c a single character
     *
     * @return the UTF-8 byte length of the character
     */
    private static int getUtf8BytesLength(char c) {
        if (c <= 0x007f) {
            //0xxxxxxx
            return 1;
        }
        if (c <= 0x07ff) {
            //110xxxxx 10xxxxxx
            return 2;
        }
        return 3;
    }

}
