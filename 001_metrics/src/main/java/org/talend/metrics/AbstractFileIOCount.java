/*
 * Filters reported read sizes by file path before passing them to DataReadTracker, so that reads
 * of runtime, JDK and library files are not counted. A size is added only when it is positive and
 * the path is neither null, nor starts with an ignored prefix, nor ends with an ignored suffix.
 * The suffix lists are grouped by the last character of their entries, and the switch on the
 * path's final character checks only the group that could match. Suffix tests go through
 * StringUtils.pathEndsWith, which lets a backslash in the path match a slash in the suffix.
 * Subclasses add nothing but private constructors.
 */
package org.talend.metrics;

public abstract class AbstractFileIOCount {

    /**
     * Every entry here ends in 's', and each list below is grouped the same way by its entries'
     * final character; an entry put in a list that does not match its own last character would
     * never be checked.
     */
    private static final String[] SUFFIX_IGNORE_LIST_S = new String[] {
            ".class",
            "system/keys.properties",
            "configuration/studio.keys",
            "security/blocked.certs",
            "security/blacklisted.certs",
            "security/cacerts",
            "conf/logging.properties",
            "conf/net.properties",
            "conf/jaxp.properties",
            "templates/jobInfo_template.properties",
            "contexts/Default.properties"
    };

    private static final String[] SUFFIX_IGNORE_LIST_M = new String[] {
            "/dev/random",
            "/dev/urandom"
    };

    private static final String[] SUFFIX_IGNORE_LIST_N = new String[] {
            ".bin"
    };

    private static final String[] SUFFIX_IGNORE_LIST_R = new String[] {
            ".jar"
    };

    private static final String[] SUFFIX_IGNORE_LIST_B = new String[] {
            ".dylib",
            ".jnilib"
    };

    private static final String[] SUFFIX_IGNORE_LIST_L = new String[] {
            ".dll",
            "/log4j2.xml",
            ".m2/settings.xml"
    };

    private static final String[] SUFFIX_IGNORE_LIST_O = new String[] {
            ".so"
    };

    private static final String[] SUFFIX_IGNORE_LIST_Y = new String[] {
            "unlimited/default_US_export.policy",
            "unlimited/default_local.policy",
            "security/java.security"
    };

    private static final String[] SUFFIX_IGNORE_LIST_T = new String[] {
            "lib/security/public_suffix_list.dat",
            "lib/tzdb.dat"
    };

    private static final String[] SUFFIX_IGNORE_LIST_C = new String[] {
            "/lib/jfr/default.jfc",
            "/lib/jfr/profile.jfc"
    };

    /**
     * Checked before the suffix lists with a plain startsWith, so unlike the suffixes a backslash
     * here does not match a slash.
     */
    private static final String[] PREFIX_IGNORE_LIST = new String[] {
            "/proc/stat",
            "/sys/devices"
    };

    protected AbstractFileIOCount() {
    }

    /**
     * Zero and negative sizes stop here and never reach DataReadTracker; for example
     * add("/tmp/a.csv", 512) adds 512, while add("/opt/lib/x.jar", 512) adds nothing.
     */
    public static void add(String path, int val) {
        if(val > 0 && mustNotIgnore(path)) {
            DataReadTracker.add(val);
        }
    }

    public static void add(String path, long val) {
        if(val > 0 && mustNotIgnore(path)) {
            DataReadTracker.add(val);
        }
    }

    /**
     * Returns true when the read should be counted; a null path is not counted.
     */
    private static boolean mustNotIgnore(String path) {
        // handle null path
        if(path == null) {
            return false;
        }

        String ignore;

        for (int i = 0; i < PREFIX_IGNORE_LIST.length; i++) {
            ignore = PREFIX_IGNORE_LIST[i];
            if(path.startsWith(ignore)) {
                return false;
            }
        }

        // An empty path gets past the prefix checks and is counted; this length check must come
        // before charAt(pathLength - 1), which would throw on an empty string.
        int pathLength = path.length();

        // handle empty path
        if(pathLength == 0) {
            return true;
        }

        // Only the list whose entries end in the path's last character is scanned. For
        // "C:\jdk\lib\tzdb.dat" the last character is 't', the T list is scanned, and
        // "lib/tzdb.dat" matches because each backslash stands for a slash, so the read is
        // ignored. A path such as "data.csv" ends in 'v', hits no case and is counted.
        switch (path.charAt(pathLength - 1)) {
            case 's':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_S.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_S[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
                break;

            case 'm':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_M.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_M[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
                break;

            case 'n':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_N.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_N[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
                break;

            case 'r':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_R.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_R[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
                break;

            case 'b':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_B.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_B[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
            break;

            case 'l':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_L.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_L[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
                break;

            case 'o':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_O.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_O[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
            break;

            case 'y':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_Y.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_Y[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
            break;

            case 't':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_T.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_T[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
                break;

            case 'c':
                for (int i = 0; i < SUFFIX_IGNORE_LIST_C.length; i++) {
                    ignore = SUFFIX_IGNORE_LIST_C[i];
                    if(StringUtils.pathEndsWith(path, pathLength, ignore)) {
                        return false;
                    }
                }
                break;

        }

        // Reached when no case matched the final character or no entry in the chosen list matched.
        return true;
    }

}
