package pl.bralelix.properties;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

/**
 * 
 * BeanInfo class definition used by BeanBox tool
 * 
 */
public class LanguageComboBoxBeanInfo extends SimpleBeanInfo implements BeanInfo{

    /**
     * Bean class
     */
    private Class beanClass = LanguageComboBox.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The display name is what bean builder tools show in their palette.
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        bd.setDisplayName("Language ComboBox");
        return bd;
    }

    /**
     * pictures for language combo box 
     *
     * @param iconKind Kind of icon to return.
     * @return Image of selected icon kind.
     */
    @Override
    public java.awt.Image getIcon(int iconKind) {
        Image img = null;
        if (iconKind == ICON_COLOR_16x16) {
            // loadImage resolves names relative to this class's package and returns null if the
            // image is missing.
            img = loadImage("flagi16.png");
        } else if (iconKind == ICON_COLOR_32x32) {
            img = loadImage("flagi32.png");
        } else if (iconKind == ICON_MONO_16x16) {
            img = loadImage("flagi16mono.png");
        } else if (iconKind == ICON_MONO_32x32) {
            img = loadImage("flagi32.png");
        }
        // Icon kinds not handled above return null, which means no icon.
        return img;
    }
}
