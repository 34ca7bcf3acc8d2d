/*
 * Versioned pair of English and German HTML texts, serializable as a whole. It never reports a
 * fault, and code and body are empty strings. getTextForLanguage returns German for "de" or
 * "deutsch" in any letter case and English for any other value, including null.
 */
package de.ralmevia.bluespot.wifi.entities;

import de.ralmevia.bluespot.wifi.model.Contents;

import java.io.Serializable;

public class TextVersionResponse implements ResponseInterface, Serializable{

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    static final long serialVersionUID = 64537673757996778L;

    private int version;
    private Contents contents;

    public TextVersionResponse(String htmlEN, String htmlDE){
        this.contents = new Contents(htmlEN, htmlDE);
    }

    @Override
    public String getCode() {
        return "";
    }

    @Override
    public String getBody() {
        return "";
    }

    @Override
    public boolean isFault() {
        return false;
    }

    @Override
    public Error getError() {
        return null;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTextForLanguage(String language){
        if("de".equalsIgnoreCase(language) || "deutsch".equalsIgnoreCase(language)){
            return contents.getGerman().getHtml();
        }
        return contents.getEnglish().getHtml();
    }

}
