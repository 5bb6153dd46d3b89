/*
 * Maps the one-byte language ids from ISP headers to two-letter codes and localized names. A
 * lazily created single instance fills the table once. addLanguage checks each entry for an id in
 * 0-255, a code of exactly two characters, and no reused id or code. A violation becomes an
 * InternalError, so a bad entry would fail the first lookup. getLangCode returns null for an
 * unknown id, while getLangName falls back to the "UNKNOWN" bundle key.
 */
package pl.bralelix.upserver.shared;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class LanguageDefinitions {

    private static LanguageDefinitions instance;

    private final HashMap<Integer, String> languages = new HashMap<>();

    private LanguageDefinitions() {
        // 255 is the top of the allowed range; headers mask their language byte, so a raw 0xFF
        // arrives here as 255.
        addLanguage(0xFF, "UN");
        addLanguage(0, "PL");
        addLanguage(1, "EN");
        addLanguage(2, "UA");
        addLanguage(3, "RU");
        addLanguage(4, "DE");
        addLanguage(5, "SK");
        addLanguage(6, "IT");
        addLanguage(7, "CZ");
        addLanguage(8, "HU");
        addLanguage(9, "NL");
        addLanguage(10, "IE");
        addLanguage(11, "NO");
        addLanguage(12, "DK");
        addLanguage(13, "IS");
        addLanguage(14, "GR");
        addLanguage(15, "FR");
        addLanguage(16, "ES");
        addLanguage(17, "PT");
        addLanguage(18, "FI");
        addLanguage(19, "SI");
        addLanguage(20, "SE");
        addLanguage(21, "TR");
        addLanguage(22, "RO");
        addLanguage(23, "EE");
        addLanguage(24, "BG");

    }

    private void addLanguage(int id, String code) {
        try {
            // This range matches an unsigned byte.
            if (id > 255 || id < 0) {
                throw new InvalidArgumentException(MessageFormat.format("Id ''{0}'' out of range [0-255].", id));
            }
            if (code.length() != 2) {
                throw new InvalidArgumentException(MessageFormat.format("Improper code ''{0}''. Two letters code needed.", code));
            }
            // Duplicates are rejected, not overwritten, so each id and each code appears once.
            if (languages.containsKey(id)) {
                throw new InvalidArgumentException(MessageFormat.format("Id ''{0}'' has been already used for language ''{1}''.", id, languages.get(id)));
            }
            if (languages.containsValue(code)) {
                throw new InvalidArgumentException(MessageFormat.format("Language ''{0}'' has been already assigned.", code));
            }
            languages.put(id, code);
        } catch (InvalidArgumentException ex) {
            // The error is logged before it is rethrown as an InternalError, because the table is
            // fixed and a failure means the entries themselves are wrong.
            Logger.getLogger(LanguageDefinitions.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            // this should never happen
            throw new InternalError(ex.getMessage());
        }

    }

    static private LanguageDefinitions getInstance() {
        if (instance == null) {
            instance = new LanguageDefinitions();
        }
        return instance;
    }

    /**
     * Returns null for an id with no entry, for example 25.
     */
    static public String getLangCode(int id) {
        return getInstance().languages.get(id);
    }

    static public String getLangName(int id) {
        String s = getInstance().languages.get(id);
        if (s == null) {
            return NbBundle.getMessage(LanguageDefinitions.class, "UNKNOWN");
        } else {
            // The two-letter code itself is the bundle key, so id 1 gives "EN" and the message
            // stored under EN.
            return NbBundle.getMessage(LanguageDefinitions.class, s);

        }
    }

}
