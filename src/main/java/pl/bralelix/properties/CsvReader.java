package pl.bralelix.properties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class to read simply text data in CSV format friendly for users.
 */
public class CsvReader {

    /**
     * Convert table of Object to simply text array (delimeter is ';')
     *
     * @param args Table of objects
     * @return String with table elements
     */
    public static String convert(Object[] args) {
        // Each element is followed by ';', including the last: {3, 4} gives "3;4;". A null element
        // throws NullPointerException.
        StringBuilder s = new StringBuilder();
        for (Object arg : args) {
            s.append(arg.toString());
            s.append(";");
        }
        return s.toString();
    }

    /**
     * Convert data in string CSV to map of values
     *
     * @param <T> Type of element of map
     * @param s CSV-formated string
     * @param c Clas of element of map
     *
     * @return Map with data, or null if the string is null or empty.
     */
    public static <T> Map<String, T> convertToMap(String s, Class<T> c) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        Map<String, T> map = new HashMap<>();

        // Map text is first split into brace entries of the form "[key]value", e.g.
        // "{[left]120}{[right]300}".
        List<String> list = convertToArray(s, String.class);
        for (String l : list) {
            int stop = l.indexOf(']');
            // The key runs from after the leading '[' to the first ']'. For "[left]120" that gives
            // key "left" and value "120".
            String key = l.substring(1, stop);
            String o = l.substring(stop + 1);
            // Types are matched by class name. An unsupported class adds nothing, so the map comes
            // back empty.
            if (c.getName().equals(String.class.getName())) {
                map.put(key, (T) o);
            } else if (c.getName().equals(Color.class.getName())) {
                map.put(key, (T) convertToColor(o));
            } else if (c.getName().equals(Dimension.class.getName())) {
                map.put(key, (T) convertToDimension(o));
            } else if (c.getName().equals(Point.class.getName())) {
                map.put(key, (T) convertToPoint(o));
            } else if (c.getName().equals(Integer.class.getName())) {
                map.put(key, (T) Integer.valueOf(o));
            }
        }
        return map;
    }

    /**
     * Generic convert map simply to text
     *
     * @param <T> Type of map values
     * @param map Map to convert
     * @param c Class of element of map
     * @return String contains map
     */
    public static <T> String convert(Map<String, T> map, Class<T> c) {
        StringBuilder b = new StringBuilder();
        // Output order follows the map's iteration order, so a HashMap gives no fixed order.
        for (String key : map.keySet()) {
            String o = null;
            T t = map.get(key);
            if (c.getName().equals(String.class.getName())) {
                o = (String) t;
            } else if (c.getName().equals(Color.class.getName())) {
                o = convert((Color) t);
            } else if (c.getName().equals(Dimension.class.getName())) {
                o = convert((Dimension) t);
            } else if (c.getName().equals(Point.class.getName())) {
                o = convert((Point) t);
            } else if (c.getName().equals(Integer.class.getName())) {
                o = String.valueOf((Integer) t);
            }
            // Values of unsupported types give null text and are left out of the output.
            if (o != null) {
                b.append("{[").append(key).append("]").append(o).append("}");
            }
        }
        return b.toString();
    }

    /**
     * Convert data in string CSV to table of text values
     *
     * @param <T> Type of element of table
     * @param s CSV-formated string
     * @param c Clas of element of array
     *
     * @return List with data.
     */
    public static <T> List<T> convertToArray(String s, Class<T> c) {
        List<T> a = new ArrayList<>();

        if (s == null || s.isEmpty()) {
            return a;
        }
        int iStart = 0;
        // Braces are not nested: each '{' restarts the element and each '}' closes it. Text
        // outside braces is ignored, so "{a}x{b}" gives ["a", "b"].
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{') {
                iStart = i;
            } else if (s.charAt(i) == '}') {
                String o = s.substring(iStart + 1, i);
                if (c.getName().equals(String.class.getName())) {
                    a.add((T) o);
                } else if (c.getName().equals(Color.class.getName())) {
                    a.add((T) convertToColor(o));
                } else if (c.getName().equals(Dimension.class.getName())) {
                    a.add((T) convertToDimension(o));
                } else if (c.getName().equals(Point.class.getName())) {
                    a.add((T) convertToPoint(o));
                } else if (c.getName().equals(Integer.class.getName())) {
                    // A non-numeric element throws NumberFormatException here. The
                    // CustomProperties getters catch it and return their default.
                    a.add((T) Integer.valueOf(o));
                }
            }
        }

        return a;
    }

    /**
     * Generic convert array simply to text
     *
     * @param <T> Type of array
     * @param list Array to convert
     * @param c Class of element of array
     * @return String contains array
     */
    public static <T> String convert(List<T> list, Class<T> c) {
        StringBuilder b = new StringBuilder();
        for (T t : list) {
            String o = null;
            if (c.getName().equals(String.class.getName())) {
                o = (String) t;
            } else if (c.getName().equals(Color.class.getName())) {
                o = convert((Color) t);
            } else if (c.getName().equals(Dimension.class.getName())) {
                o = convert((Dimension) t);
            } else if (c.getName().equals(Point.class.getName())) {
                o = convert((Point) t);
            } else if (c.getName().equals(Integer.class.getName())) {
                o = String.valueOf((Integer) t);
            }
            if (o != null) {
                b.append("{").append(o).append("}");
            }
        }
        return b.toString();
    }

    /**
     * Convert CSV-formated data string to table of {@link String } values
     *
     * @param s CSV-formated data string
     * @return List of {@link String}
     */
    public static List<String> getElements(String s) {
        List<String> a = new ArrayList<>();
        if (s == null || s.isEmpty()) {
            return a;
        }
        // StringTokenizer skips empty tokens, so the trailing ';' and doubled separators add no
        // empty elements: "3;;4;" gives ["3", "4"].
        StringTokenizer token = new StringTokenizer(s, ";");
        while (token.hasMoreTokens()) {
            a.add(token.nextToken());
        }
        return a;
    }

    /**
     * Convert {@link Point} object into text
     *
     * @param point {@link Point} to convert
     * @return {@link String} with converted data
     */
    public static String convert(Point point) {
        return convert(new Integer[]{point.x, point.y});
    }

    /**
     * Convert text to  {@link Point}
     *
     * @param s {@link String} with data to parse
     * @return resulting Point
     */
    public static Point convertToPoint(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        Point p;
        try {
            List<String> args = getElements(s);
            // A missing element or a bad number yields null instead of an exception.
            p = new Point(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
        } catch (Exception ex) {
            p = null;
        }
        return p;
    }

    /**
     * Convert {@link Dimension} object into text
     *
     * @param dimension {@link Dimension} to convert
     * @return {@link String} with converted data
     */
    public static String convert(Dimension dimension) {
        return convert(new Integer[]{dimension.width, dimension.height});
    }

    /**
     * Convert text to  {@link Dimension}
     *
     * @param s {@link String} with data to parse
     * @return resulting Dimension
     */
    public static Dimension convertToDimension(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        Dimension d;
        try {
            List<String> args = getElements(s);
            d = new Dimension(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
        } catch (Exception ex) {
            d = null;
        }
        return d;
    }

    /**
     * Convert {@link Color} object into text
     *
     * @param color {@link Color} to convert
     * @return {@link String} with converted data
     */
    public static String convert(Color color) {
        // Alpha is not written, so a colour reads back fully opaque.
        return convert(new Integer[]{color.getRed(), color.getGreen(), color.getBlue()});
    }

    /**
     * Convert text to  {@link Color}
     *
     * @param s {@link String} with data to parse
     * @return resulting Color
     */
    public static Color convertToColor(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        Color c;
        try {
            List<String> args = getElements(s);
            // Values outside 0..255 make Color throw IllegalArgumentException, which is caught and
            // turned into null.
            c = new Color(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2)));
        } catch (Exception ex) {
            c = null;
        }
        return c;
    }
}
