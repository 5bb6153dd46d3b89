package pl.bralelix.properties;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extension for {@link Properties}. Converts between string and objects: Map, List, values like Integer, Boolean and
 * Locale. Data will be stored in file in plain text. List and Map will be stored as CSV.
 *
 *
 *
 * @see CsvReader
 */
public class CustomProperties extends Properties {

    /**
     * Class logger
     */
    protected static final Logger log = Logger.getLogger(CustomProperties.class.getName());

    /**
     * Get Integer value stored in text property.
     * If value has beed not store defaultValue will be returned; if it cannot be parse to integer null is returned.
     * Function writes warning to log if cannot parse value because of bad condition or other storing data problems.
     *
     * @param key Key to find data.
     * @param defaultValue returned if data is not stored.
     * @return Integer value for key.
     */
    public Integer getInt(String key, Integer defaultValue) {
        // getProperty also looks in the defaults table, if one is set.
        String s = this.getProperty(key);
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Unparsable text returns null, not defaultValue, so callers can tell a bad value from
            // a missing one.
            log.log(Level.WARNING, "Cannot parse value {0} to integer, standing for key {1}.", new Object[]{this.getProperty(key), key});
        }
        return null;
    }

    /**
     * Get Integer value stored in text property.
     * Function writes warning to log if cannot parse value because of bad condition or other storing data problems.
     *
     * @param key Key to find data.
     * @return Integer value for key.
     */
    public Integer getInt(String key) {
        return getInt(key, null);
    }

    /**
     * Set Integer value to text property.
     *
     * @param key Key to find data.
     * @param value #{@link Integer} value to put into text property.
     */
    public void setInt(String key, Integer value) {
        // A null value is stored as the text "null", which getInt later fails to parse, so it
        // reads back as null.
        this.setProperty(key, String.valueOf(value));
    }

    /**
     * Get Locale from text property.
     *
     * Function writes warning to log if cannot parse value because of bad condition or other storing data problems.
     *
     * @param key Key to find data.
     *
     *
     * @return Locale instance for key.
     */
    public Locale getLocale(String key) {
        try {
            String tag = this.getProperty(key);
            // Locale.forLanguageTag throws NullPointerException for a missing key, and the catch
            // below reports it.
            Locale locale = Locale.forLanguageTag(tag);
            // An empty language means the text was not a usable language tag.
            if (!locale.getLanguage().isEmpty()) {
                return locale;
            }
            log.log(Level.WARNING, "Cannot parse value {0} to Locale, standing for key {1}.", new Object[]{this.getProperty(key), key});
        } catch (NullPointerException e) {
            log.log(Level.WARNING, "Cannot find key {0}.", new Object[]{key});
        }
        return null;
    }

    /**
     * Set Locale to text property.
     *
     * Locale value is identified by Locale#toLanguageTag().
     *
     * @param key Key to find data.
     * @param value #{@link Locale} value to put into text property.
     */
    public void setLocale(String key, Locale value) {
        // The language tag form is what getLocale reads back: a Polish locale for Poland is stored
        // as "pl-PL".
        setProperty(key, value.toLanguageTag());
    }

    /**
     * Get Boolean value stored in text property.
     * If value has beed not store defaultValue will be returned.
     *
     * @param key Key to find data.
     * @param defaultValue returned if data is not stored.
     * @return Boolean value for key.
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        String s = this.getProperty(key);
        if (s == null) {
            return defaultValue;
        }
        try {
            // Boolean.valueOf never fails: only "true", in any letter case, gives true, and any
            // other text gives false.
            return Boolean.valueOf(s);
        } catch (NumberFormatException e) {
            log.log(Level.WARNING, "Cannot parse value {0} to Boolean, standing for key {1}.", new Object[]{s, key});
        }
        return null;
    }

    /**
     * Get Boolean value stored in text property.
     *
     * @param key Key to find data.
     * @return Boolean value for key.
     */
    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    /**
     * Set Boolean value to text property.
     *
     * @param key Key to find data.
     * @param value #{@link Boolean} value to put into text property.
     */
    public void setBoolean(String key, Boolean value) {
        // A null value is stored as "null" and reads back as false.
        this.setProperty(key, String.valueOf(value));
    }

    /**
     * Get array of values converted from CSV.
     * If value has beed not store or cannot be parse null will be returned.
     * Function writes warning to log if cannot parse value because of bad condition or other storing data problems.
     *
     * @param <T> Type of returning array elements
     * @param key Key to find data.
     * @param c type class of array returning elements.
     * @return table of Objects, or null.
     */
    public <T> List<T> getArray(String key, Class<T> c) {
        return getArray(key, c, null);
    }

    /**
     * Get array of values converted from CSV.
     * If value has beed not store or cannot be parse defaultValue will be returned.
     * Function writes warning to log if cannot parse value because of bad condition or other storing data problems.
     *
     * @param <T> Type of returning array elements
     * @param key Key to find data.
     * @param c type class of array returning elements.
     * @param defaultValue if data cannot be obtain or parse if will be returned.
     * @return table of data.
     */
    public <T> List<T> getArray(String key, Class<T> c, List<T> defaultValue) {
        // Only a missing key returns defaultValue. A stored empty string gives an empty list.
        String csv = this.getProperty(key);
        if (csv == null) {
            return defaultValue;
        }
        try {
            // Parse errors, such as a non-numeric Integer element, fall through to defaultValue.
            return CsvReader.convertToArray(csv, c);
        } catch (Exception e) {
            log.log(Level.WARNING, "Cannot parse value {0} to Array, standing for key {1}.", new Object[]{csv, key});
        }
        return defaultValue;
    }

    /**
     * Set array for key as CSV text.
     *
     * @param key Key to find data.
     * @param list Set this List to text property.
     * @param c Type class of table elements.
     *
     * @param <T> Type returning array elements.
     */
    public <T> void setArray(String key, List<T> list, Class<T> c) {
        this.setProperty(key, CsvReader.convert(list, c));
    }

    /**
     * Get Map of values converted from CSV.
     * If value has beed not store or cannot be parse null will be returned.
     * Function writes warning to log if cannot parse value because of bad condition or other storing data problems.
     *
     * @param <T> Type of class of Map elements.
     * @param key Key to find data.
     * @param c Type class of Map returning elements.
     * @return Map with data.
     */
    public <T> Map<String, T> getMap(String key, Class<T> c) {
        return getMap(key, c, null);
    }

    /**
     * Get Map of values converted from CSV.
     * If value has beed not store or cannot be parse defaultValue will be returned.
     * Function writes warning to log if cannot parse value because of bad condition or other storing data problems.
     *
     * @param <T> Type of class of Map elements.
     * @param key Key to find data.
     * @param c Type class of Map returning elements.
     * @param defaultValue if data cannot be obtain or parse if will be returned.
     * @return Map with data.
     */
    public <T> Map<String, T> getMap(String key, Class<T> c, Map<String, T> defaultValue) {
        String csv = this.getProperty(key);
        // Empty text counts as missing, because convertToMap would return null for it.
        if (csv == null || csv.isEmpty()) {
            return defaultValue;
        }
        try {
            return CsvReader.convertToMap(csv, c);
        } catch (Exception e) {
            log.log(Level.WARNING, "Cannot parse value {0} to Map, standing for key {1}.", new Object[]{csv, key});
        }
        return defaultValue;
    }

    /**
     * Set Map for key as CSV text.
     *
     * @param <T> Type of list of elements.
     * @param key Key to find data.
     * @param map Map with data.
     * @param c Type list elements.
     */
    public <T> void setMap(String key, Map<String, T> map, Class<T> c) {
        // The stored order follows the map's iteration order.
        this.setProperty(key, CsvReader.convert(map, c));
    }

    /**
     * Get text from text property.
     *
     * If value has beed not store - defaultValue will be returned.
     *
     * @param key Key to find data.
     * @param defaultValue returned if data is not stored.
     * @return Text value of property.
     */
    public String get(String key, String defaultValue) {
        String s = this.getProperty(key);
        if (s == null) {
            return defaultValue;
        }
        return s;
    }

    /**
     * Copy this properties instance.
     *
     * @return Clone instance.
     */
    @Override
    public synchronized Object clone() {
        return super.clone();
    }
}
