package de.ralmevia.bluespot.wifi.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.ralmevia.bluespot.wifi.entities.SecurityQuestion;

import java.util.ArrayList;

/**
 * Shows the security questions in a spinner, in the order of the given list, so a selected
 * position indexes that list.
 */
public class SecurityQuestionSpinnerAdapter extends ArrayAdapter<SecurityQuestion> {

    public SecurityQuestionSpinnerAdapter(Context context, ArrayList<SecurityQuestion> questions) {
        // ArrayAdapter shows each item's toString(), the question text.
        super(context, android.R.layout.simple_spinner_item, questions);
        // The closed spinner uses the simple row, the opened list the platform's drop-down row.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
