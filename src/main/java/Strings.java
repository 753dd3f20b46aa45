/*
 * Parses one language file into a static key table, then serves its texts by key prefix and index.
 * load builds each entry as a string, string array or array of string arrays from the key's first
 * letter. Getters look keys up through find, which returns a fallback built from the key when
 * absent; fill puts arguments into S and M texts.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The texts of one language, read from /lang_LOCALE.txt: one "key=value" a line. Keys: P (plain), S (one argument),
 * M (two arguments), A (array, items split by '|'), C (speech lists: rows split by '#', lines by '|') followed by
 * the index; a resource path maps to its localized variant. %0 and %1 stand for the arguments.
 */
public final class Strings {

    public static String locale = "en";

    private static final Hashtable table = new Hashtable();

    public static void load(String locale) throws IOException {
        InputStream in = Strings.class.getResourceAsStream("/lang_" + locale + ".txt");
        // A missing resource raises IOException whose message is the locale.
        if (in == null) {
            throw new IOException(locale);
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            // The end of the stream also finishes the line, so a last line with no newline is
            // kept.
            if (c == '\n' || c == -1) {
                String s = line.toString();
                int i = s.indexOf('=');
                // i > 0 skips lines without '=' and lines with an empty key.
                if (i > 0) {
                    String value = s.substring(i + 1);
                    Object entry = value;
                    if (s.charAt(0) == 'A') {
                        entry = split(value, '|');
                    } else if (s.charAt(0) == 'C') {
                        String[] rows = split(value, '#');
                        String[][] texts = new String[rows.length][];
                        for (int j = 0; j < rows.length; j++) {
                            texts[j] = split(rows[j], '|');
                        }
                        entry = texts;
                    }
                    // A repeated key replaces its earlier value, and load never clears the table,
                    // so a second load merges over the first.
                    table.put(s.substring(0, i), entry);
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);
        reader.close();
    }

    public static boolean isLoaded() {
        return !table.isEmpty();
    }

    public static String get(int index) {
        // An absent key returns the key itself, so gaps show as "P7" and the like rather than
        // null.
        return (String) find("P" + index, "P" + index);
    }

    public static String get(int index, String arg) {
        return fill("S" + index, new String[] { arg });
    }

    public static String get(int index, String[] args) {
        return fill("M" + index, args);
    }

    public static String get(String path) {
        return (String) find(path, path);
    }

    public static String[] getArray(int index) {
        return (String[]) find("A" + index, new String[] { "A" + index });
    }

    public static String[][] getCycledTexts(int index) {
        return (String[][]) find("C" + index, new String[][] { { "C" + index } });
    }

    private static Object find(String key, Object missing) {
        Object o = table.get(key);
        return o == null ? missing : o;
    }

    private static String fill(String key, String[] args) {
        String s = (String) find(key, key);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // n is the next character's digit value; a non-digit or out-of-range index leaves "%"
            // as text, e.g. "%2" with two args stays "%2".
            int n = i + 1 < s.length() ? s.charAt(i + 1) - '0' : -1;
            if (s.charAt(i) == '%' && n >= 0 && n < args.length) {
                b.append(args[n]);
                i++;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    private static String[] split(String s, char c) {
        Vector v = new Vector();
        int i;
        // "a||b" gives "a", "" and "b"; a string without c gives one item.
        while ((i = s.indexOf(c)) >= 0) {
            v.addElement(s.substring(0, i));
            s = s.substring(i + 1);
        }
        v.addElement(s);
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
