package pl.bralelix.properties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LanguageSettings {
    
    static private final Logger log = Logger.getLogger(LanguageSettings.class.getName());
    
    final static private String languageKey = "application.language";
    final static private String languageEnabledKey = "application.language.enabled";
    
    final private List<Locale> supportedLanguages = new ArrayList();
    
    
    public LanguageSettings(){
    }
    
    
    /**
     * Gets stored language version in properties.
     */
    public Locale getLanguageVersion(){
        // A null result means no language is stored; the warning is logged and callers must handle
        // the null.
        Locale selected = AppUserSettings.getSettings().getLocale(languageKey);
        if(selected==null) log.log(Level.WARNING, "In properties file was not found key {0} standing for language version.", new Object[]{languageKey});
        return selected;
    }
    
    
    /**
     * Loads stored language version from properties.
     */
    public void loadLanguageVersion(){
        
        Locale selected= getLanguageVersion();
            
        // The stored locale becomes the default only if it was added with addSupported first.
        // Calling this before registering languages rejects every stored language.
        if(selected != null){
            if(isSupported(selected)) {
                // Locale.setDefault changes the default for the whole JVM, not just this object.
                Locale.setDefault(selected);
            }else{
                log.log(Level.WARNING, "Selected language {0} is not supported in this version of application {1}.", new Object[]{selected.getDisplayName(), AppFolders.getInstance().getApplicationName()});
            }
        }
    }
    
    
    /**
     * Saves new language version to properties.
     * @param loc Language to save.
     */    
    public Boolean saveLanguageVersion(Locale loc){
        AppUserSettings settings = AppUserSettings.getSettings();
        settings.setLocale(languageKey, loc);
        try {
            settings.save();
        } catch (IOException ex) {
            Logger.getLogger(LanguageSettings.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }
    
    
    /**
     * Adds language to list of supported languages to be selected in combobox.
     * @param loc language to be added to language selection control.
     */
    public void addSupported(Locale loc){
        // Duplicates are skipped using Locale.equals, so the list keeps first-added order with no
        // repeats.
        if(!isSupported(loc)){
            supportedLanguages.add(loc);
        }else{
            log.log(Level.FINER, "Locale {0} has been already added to supported languages list.", new Object[]{loc.getDisplayName()});
        }
    }
    
    
    /**
     * Adds multiple languages to list of supported languages to be selected in combobox after initialization.
     * @param locals List of languages to be added to language selection control.
     */
    public void addSupported(List<Locale> locals){
        for(Locale loc :locals){
            addSupported(loc);
        }
    }
    
    
    /**
     * Returns information whether add language is in this version of application supported.
     */
    public boolean isSupported(Locale loc){
        return supportedLanguages.contains(loc);
    }
    
    
    /**
     * This is the live list, not a copy; changes made through it alter what isSupported reports.
     */
    public List<Locale> getSupportedLanguages(){
        return supportedLanguages;
    }
    
    
    /**
     * Create LanguageComboBox with all support languages.
     * @return LanguageComboBox; a warning is logged if no language has been added to {@link LanguageSettings#supportedLanguages}.
     */
    
    public LanguageComboBox getLanguageComboBox(){
        // The combo box is still created when the list is empty; only a warning is logged.
        if(supportedLanguages.isEmpty()) 
            log.log(Level.WARNING, "ComboBox does not contain any languages.", new Object[]{});
        return new LanguageComboBox(this);
    }
    
    
    /**
     * Test whether there is allowed language selection.
     * @return true/false if found in properties file or null if not found. 
     */
    public Boolean isLanguageSelectionEnabled(){
        // True is passed as the default for when the key is absent.
        Boolean enabled = AppUserSettings.getSettings().getBoolean(languageEnabledKey, true);
        if(enabled==null) log.log(Level.WARNING, "In properties file was not found key {0} standing for enabling language selection.", new Object[]{languageKey});
        return enabled;
    }
    
    
    /**
     * Sets whether it is allowed to select language.
     * @param b value to set
     */
    public void setLanguageSelectionEnabled(Boolean b){
        AppUserSettings.getSettings().setBoolean(languageEnabledKey, b);
    }
}
