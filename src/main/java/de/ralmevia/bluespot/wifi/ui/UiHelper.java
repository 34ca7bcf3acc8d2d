/*
 * Loads font files from the app assets and applies them to text views, caching each loaded
 * Typeface by asset path; it can also wire a button to empty a text field. A static instance is
 * set by the first constructor call and handed out by getInstance(). clear() drops that instance
 * so the next constructor call registers anew.
 */
package de.ralmevia.bluespot.wifi.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class UiHelper {

    /**
     * Each constant carries an asset path, which toString() returns and setFont uses as the cache
     * key.
     */
    public enum Fonts {
        FrutigerNextLTHeavy("fonts/FrutigerNext LT_Heavy_22565.ttf"),
        FrutigerNextLTBold("fonts/LT_22947.ttf"),
        FrutigerNextLTRegular("fonts/FrutigerNext LT_Regular_22564.ttf"),
        MyriadProBold("fonts/MyriadPro-Bold.otf"),
        MyriadProBoldCondensed("fonts/MyriadPro-BoldCond.otf"),
        MyriadProCondensed("fonts/MyriadPro-Cond.otf"),
        MyriadProRegular("fonts/MyriadPro-Regular.otf"),
        MyriadProSemibold("fonts/MyriadPro-Semibold.otf"),
        OCRA("fonts/OCRAStd.otf"),
        Silom("fonts/Silom.ttf"),
        TradeGothicCondensed("fonts/TradeGothicLTStd-Cn18.otf"),
        TradeGothicBoldCondensed("fonts/TradeGothicLTStd-BdCn20.otf"),
        LT22947("fonts/LT_22947.ttf"),
        RobotoLight("fonts/Roboto-Light.ttf"),
        X("X");

        private String stringValue;

        private Fonts(String value) {
            stringValue = value;
        }

        public String toString(){
            return stringValue;
        }
    }

    Map<String, Typeface> typeFaces = new HashMap<String, Typeface>();
    AssetManager assetManager;
    static UiHelper instance;

    public UiHelper(AssetManager assetManager) {
        // Only a construction that finds no instance stores the asset manager and becomes the
        // shared instance.
        if (instance == null) {
            this.assetManager = assetManager;
            instance = this;
        }
    }

    public static UiHelper getInstance() {
        return instance;
    }

    public void setFont(TextView tv, String assetPath) {
        Typeface face = typeFaces.get(assetPath);
        // Each path is loaded from the assets once per UiHelper object and reused afterwards.
        if (face == null) {
            face = Typeface.createFromAsset(assetManager, assetPath);
            typeFaces.put(assetPath, face);
        }
        tv.setTypeface(face);
    }

    public static void bindClickListenerToEditField(Button btn, final EditText et) {

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setText("");
            }
        });
    }

    public void setFont(TextView tv, Fonts font) {
        // A null view only prints a stack trace; nothing is thrown.
        if (tv != null) {
            setFont(tv, font.toString());
        }
        else {
            NullPointerException e = new NullPointerException("TextView nicht gesetzt!");
            e.printStackTrace();
        }
    }

    /**
     * Needed to force a new instance of UiHelper
     */
    public void clear() {
        // The typefaces cached by this object are not carried over to the next instance.
        this.instance = null;
    }
}
