package pl.bralelix.properties;

import java.awt.Component;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Swing component to select application language. Contains list of languages supported by application.
 *
 *
 * @see LanguageSettings
 * @see CustomProperties
 */
public class LanguageComboBox extends JComboBox {

    /**
     * Class logger
     */
    private static final Logger LOG = Logger.getLogger(LanguageComboBox.class.getName());

    /**
     * Constructor of GUI component.
     *
     * @param ls Systems instance of languages.
     */
    LanguageComboBox(LanguageSettings ls) {
        // The constructor is package-private, so only code in this package can create the
        // component.
        setModel(new LanguageComboBoxModel(ls));
        setRenderer(new LanguageCellRenderer());
    }

    /**
     * Select the item matching the given language.
     *
     * @param loc Lanaguage to set.
     */
    public void setSelected(Locale loc) {
        for (int i = 0; i < getModel().getSize(); i++) {
            // The loop has no break, so if several items match, the last match stays selected.
            // With a null loc nothing matches unless an item holds a null locale.
            if (Objects.equals(((LanguageItem) getModel().getElementAt(i)).getLocale(), loc)) {
                getModel().setSelectedItem(getModel().getElementAt(i));
            }
        }
    }

    /**
     * Model of languages list. Initiate items of list with languages supported by LanguageSettings class.
     */
    private class LanguageComboBoxModel extends DefaultComboBoxModel {

        /**
         * Constructor of model. Read supported languages and put them into model.
         *
         * @param ls Instance of supported languages.
         */
        LanguageComboBoxModel(LanguageSettings ls) {
            for (Locale loc : ls.getSupportedLanguages()) {
                addElement(new LanguageItem(loc));
                // DefaultComboBoxModel selects the first added item. The default locale's item
                // replaces that selection only if it is among the supported languages.
                if (loc.equals(Locale.getDefault())) {
                    setSelectedItem(getElementAt(getSize() - 1));
                }
            }
        }
    }

    /**
     * Custom renderer of language.
     */
    private class LanguageCellRenderer extends JLabel implements ListCellRenderer {

        /**
         * Constructor of renderer.
         */
        public LanguageCellRenderer() {
            // A JLabel is transparent by default. Without setOpaque the selection background would
            // not be painted.
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value, int index,
                boolean isSelected,
                boolean cellHasFocus) {

            // Colours come from the list so that selected rows follow the look and feel.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            if (value instanceof LanguageItem) {
                LanguageItem langItem = (LanguageItem) value;
                setIcon(langItem.getIcon());
                setText(langItem.getName());
            } else {
                // This label is reused for every cell, so a non-LanguageItem value is shown with
                // the icon and text of the previous cell.
                LOG.log(Level.SEVERE, "You are trying to use {0} for object {1} which not extends {2} class.", 
                                                new Object[] {ListCellRenderer.class.getName(), value, LanguageItem.class.getName()});
            }

            return this;
        }
    }

    /**
     * Item in select language list. Contains image and name of language item. Every item has
     * corresponding {@link Locale}.
     */
    public class LanguageItem {

        /**
         * Language locale of item.
         */
        private final Locale locale;

        /**
         * Constructor of list or combo box item.
         * Stores Locale as part of item.
         *
         * @param loc Locale of item.
         */
        public LanguageItem(Locale loc) {
            this.locale = loc;
        }

        /**
         * Name of language written in that language itself.
         *
         * @return Name of language.
         */
        public String getName() {
            // Displays the name in the language itself: Locale "de" shows "Deutsch".
            return locale.getDisplayName(locale);
        }

        /**
         * {@link Locale} of language item.
         *
         * @return {@link #locale } instance.
         */
        public Locale getLocale() {
            return locale;
        }

        /**
         * Icon of corresponding language. First tries get icon named as in {@link Locale#toLanguageTag()}. If icon not exists,
         * get default icon.
         *
         * @return {@link ImageIcon}
         * @see Locale#toLanguageTag()
         */
        public ImageIcon getIcon() {
            // The image file is named after the language tag, e.g. "pl-PL.png", and looked up from
            // the classpath root.
            URL resource = getClass().getResource("/pl/bralelix/customization/resources/" + locale.toLanguageTag() + ".png");

            if (resource == null) {
                resource = getClass().getResource("/pl/bralelix/customization/resources/default.png");
                LOG.log(Level.FINE, "Flag image for Locale {0} was not found. Default image was used.",  new Object[] {locale.getDisplayName()});
            }

            ImageIcon img;
            if (resource != null) {
                img = new ImageIcon(resource);
            } else {
                // This is null when even the default image is missing, and the label then shows no
                // icon.
                img = null;
            }
            return img;
        }

    }

}
