package org.talend.metrics;

class StringUtils {

    /**
     * {@link String#endsWith(String)} performs actually {@link String#startsWith(String, int)}.
     * starting from the offset to the length of the String specified.
     * In our case, we want to avoid doing the offset math first and then calling the startsWith
     * with the computed offset. A backslash in the path matches a slash in the suffix.
     *
     * @param path        the {@link String} we want to check
     * @param pathLength  => == path.length()
     * @param suffix      the suffix we want to check
     *
     * @return returns true if the String ends with the suffix
     */
    static boolean pathEndsWith(String path, int pathLength, String suffix) {
        // Aligns the suffix with the end of the path and compares char by char. pathLength must
        // equal path.length(), or the comparison lands on an earlier part of the path.
        int from = 0;
        int to = suffix.length();
        int offset = pathLength - to;

        // A suffix longer than the path can never match. An empty suffix always matches.
        if(offset < 0) {
            return false;
        }

        while(from < to) {
            char s = path.charAt(offset++);
            char t = suffix.charAt(from++);
            // Only a path backslash matches a suffix slash, not the reverse. All other characters
            // must be identical, case included.
            if ((s == '\\' && t == '/') || s == t) {
                continue;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Both calls print true: the second path uses backslashes, which match the slashes in the
     * suffix.
     */
    public static void main(String[] args) {
        String source = "中文/abc/def/123";
        System.out.println(StringUtils.pathEndsWith(source, source.length(), "/def/123"));

        source = "中文\\abc\\def\\123";
        System.out.println(StringUtils.pathEndsWith(source, source.length(), "/def/123"));
    }

}
