/*
 * Parses a version string against a pattern where M, m and b mark the digits of the major, minor
 * and build numbers, together with a date. Versions are ordered by those three numbers and then by
 * date. The constructor assigns characters by position, and getVersionString writes them back,
 * zero-padded to each letter run's length.
 */
package pl.bralelix.upserver.shared;

import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Version implements Comparable<Version>, Serializable {

    /**
     * The static map is set up before any instance exists, so this array always has three slots:
     * major, minor and build.
     */
    private final Integer[] version = new Integer[versionMnemonics.size()];
    private final Date date;

    static private final HashMap<Character, Integer> versionMnemonics;

    static {
        versionMnemonics = new HashMap<>();
        versionMnemonics.put('M',0);
        versionMnemonics.put('m',1);
        versionMnemonics.put('b',2);
    }

    public String getVersionString(String versionFormat) {
        String ret = "";
        for (int i = 0; i < versionFormat.length();) {
            Character c = versionFormat.charAt(i);
            if (Version.versionMnemonics.containsKey(c)) {
                int size = 1;
                // Counts how many times the letter repeats; for example "mm" gives size 2.
                for (; (i + size < versionFormat.length()) && (versionFormat.charAt(i + size) == c); size++);
                // Minor 5 with "mm" gives "05"; a value wider than the run is not cut, so build
                // 1234 with "bbb" gives "1234".
                ret += String.format("%0" + size + "d", version[Version.versionMnemonics.get(c)]);
                i += size;
            } else {
                // Characters that are not mnemonics, such as '.', are copied as they are.
                ret += c;
                i++;
            }
        }
        return ret;
    }

    public String getDateString(String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);
    }

    public Version(String versionString, String versionFormat, String dateString, String dateFormat) throws InvalidArgumentException {

        // One digit buffer per mnemonic, filled from the matching positions.
        String[] s_ver = new String[versionMnemonics.size()];

        for (int i = 0; i < s_ver.length; i++) {
            s_ver[i] = "";
        }
        // Only a shorter string is rejected; characters beyond the format's length are ignored, so
        // "1.05x" passes against "M.mm".
        if (versionString.length() < versionFormat.length()) {
            throw new InvalidArgumentException(MessageFormat.format("Version string ''{0}'' not suit versionFormat ''{1}''", versionString, versionFormat));
        }
        for (int i = 0; i < versionFormat.length(); i++) {
            Character c = versionFormat.charAt(i);
            if (versionMnemonics.containsKey(c)) {
                // Characters are appended in order, so "Mmmbbb" collects "05" for the minor number
                // from positions 1 and 2.
                s_ver[versionMnemonics.get(c)] += versionString.charAt(i);
            } else {
                // Literal characters in the format must match exactly.
                if (versionString.charAt(i) != c) { // mismatch version format
                    throw new InvalidArgumentException(MessageFormat.format("Version string ''{0}'' not suit versionFormat ''{1}''", versionString, versionFormat));
                }
            }
        }

        for (int i = 0; i < s_ver.length; i++) {
            if (!s_ver[i].isEmpty()) {
                version[i] = Integer.parseInt(s_ver[i]);
            } else {
                // A letter missing from the format yields 0; "M.mm" has no b, so its build is 0.
                version[i] = 0;
            }
        }

        if (dateString != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            try {
                this.date = sdf.parse(dateString);
            } catch (ParseException ex) {
                throw new InvalidArgumentException(ex);
            }
        } else {
            // A null date string gives the epoch, which sorts before any later parsed date.
            this.date = new Date(0);
        }
    }

    @Override
    public int compareTo(Version ref) {
        for (int i = 0; i < Math.min(version.length, ref.version.length); i++) {
            // Compares major, then minor, then build; the first difference decides the order.
            int result = this.version[i] - ref.version[i];
            if (result != 0) {
                return result;
            }
        }
        // Both arrays always have three slots, so this difference is always zero.
        int result = version.length - ref.version.length;
        if (result != 0) {
            return result;
        }
        // When all three numbers are equal, the dates decide the order.
        return this.date.compareTo(ref.date);
    }
}
