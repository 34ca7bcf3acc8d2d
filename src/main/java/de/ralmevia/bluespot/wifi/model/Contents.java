/*
 * Serializable holder of one HTML text per language, English and German, each wrapped in a
 * LanguageType that the constructor builds from the two strings.
 */
package de.ralmevia.bluespot.wifi.model;

import java.io.Serializable;

public class Contents implements Serializable {
	private static final long serialVersionUID = 8479216788322253505L;

	private LanguageType en;

    private LanguageType de;

    public LanguageType getEnglish(){
    	return en;
    }
    
    public LanguageType getGerman(){
    	return de;
    }

    /**
     * Serializable too, as both fields of Contents hold one.
     */
    public static class LanguageType implements Serializable {
    	
    	/**
    	 * Mutable through setHtml, and the getters return the same instance, so edits show through
    	 * Contents.
    	 */
    	private String html;
    	
        public LanguageType(String html) {
			this.html = html;
		}
        
        public String getHtml() {
			return html;
		}
        
        public void setHtml(String html) {
			this.html = html;
		}
    }
    
    public Contents(String english, String german){
    	en = new LanguageType(english);
    	de = new LanguageType(german);
    }

}
