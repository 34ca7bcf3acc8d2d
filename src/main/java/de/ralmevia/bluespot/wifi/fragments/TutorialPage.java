/*
 * Shows one tutorial page, either a custom layout or the standard layout filled with a title, a
 * details text and a header image, all passed as resource ids in the fragment arguments.
 * newInstance packs those ids; onCreateView reads them back and, for the standard layout, turns
 * the first HTML anchor in the details text into a clickable span. Taps on that span go to the
 * hosting TutorialActivity's onLinkClicked.
 */
package de.ralmevia.bluespot.wifi.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.activities.TutorialActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TutorialPage extends Fragment {
    public final static String TITLE = "title";
    public final static String DETAILS = "details";
    public final static String IMAGE = "image";
    public final static String LAYOUT = "layout";

    /**
     * Each value is a resource id; the LAYOUT key is never set here.
     */
    public static TutorialPage newInstance(int title, int details, int image) {
        TutorialPage tutorial = new TutorialPage();
        Bundle arguments = new Bundle();
        arguments.putInt(TITLE, title);
        arguments.putInt(DETAILS, details);
        arguments.putInt(IMAGE, image);
        tutorial.setArguments(arguments);
        return tutorial;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A page without arguments has nothing to show, so creating its view fails at once.
        if (args == null) {
            throw new NullPointerException(TutorialPage.class.getSimpleName() + " requires some arguments");
        }

        View rootView;
        // Bundle.getInt returns 0 for a missing key, so pages made by newInstance take the
        // standard layout branch.
        int layout = getArguments().getInt(LAYOUT);
        if (layout > 0) {
            rootView = inflater.inflate(layout, container, false);
        } else {
            rootView = inflater.inflate(R.layout.wifi_tutorial_page, container, false);

            final TextView titleView = (TextView) rootView.findViewById(R.id.tutorialTitleTextView);
            titleView.setText(args.getInt(TITLE));

            final TextView detailsView = (TextView) rootView.findViewById(R.id.tutorialDetailsTextView);
            detailsView.setText(getString(args.getInt(DETAILS)));

            final ImageView imageView = (ImageView) rootView.findViewById(R.id.tutorialHeaderImageView);
            imageView.setImageResource(args.getInt(IMAGE));

            // HTML-Tags mit onClick
            clickify(detailsView, new OnClickListener() {
                @Override
                public void onClick(View widget) {
                    ((TutorialActivity) getActivity()).onLinkClicked(widget);
                }
            });
        }
        // Both branches get the same background.
        rootView.setBackgroundResource(R.drawable.wifi_tutorial_page_bg);
        return rootView;
    }

    private interface OnClickListener {
        void onClick(View widget);
    }

    /**
     * Forwards span taps to the listener and ignores taps when the listener is null.
     */
    private class ClickSpan extends ClickableSpan {
        private final OnClickListener mListener;

        public ClickSpan(OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(widget);
            }
        }
    }

    /**
     * Only the first anchor that has an href attribute becomes clickable, and the whole text
     * shares a single span object.
     */
    private void clickify(TextView view, final OnClickListener listener) {
        CharSequence text = view.getText();
        String string = text.toString();
        ClickSpan span = new ClickSpan(listener);

        // HTML-Code extrahieren
        int start = -1;
        int end = -1;
        String linkText;
        Pattern hyperLinksPattern = Pattern.compile
                ("(?i)<a([^>]+)>(.+?)</a>");

        // Matches an href attribute whose value is double-quoted, single-quoted or unquoted.
        Pattern hrefPattern = Pattern.compile
                ("\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))");
        Matcher matcherATag = hyperLinksPattern.matcher(string);
        if (matcherATag.find()) {
            String href = matcherATag.group(1); // href
            linkText = matcherATag.group(2); // link text
            Matcher matcherLink = hrefPattern.matcher(href);
            if (matcherLink.find()) {
                String link = matcherLink.group(1); // link
                start = matcherATag.start();
                end = matcherATag.end();
                // A Spannable text keeps its tags, and the span covers the whole anchor from the
                // opening tag to the closing tag.
                if (text instanceof Spannable) {
                    ((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    String textS = text.toString();
                    // replaceAll puts each anchor's own link text in place of the anchor.
                    SpannableString linkified = SpannableString.valueOf(textS.replaceAll(hyperLinksPattern.pattern(), "$2"));
                    // Nothing before the first anchor is replaced, so its link text starts at the
                    // anchor's old start; "Read <a href='x'>terms</a> now" becomes "Read terms
                    // now" with the span at 5..10.
                    linkified.setSpan(span, start, start + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    view.setText(linkified);
                }

                MovementMethod mov = view.getMovementMethod();
                // Clickable spans only receive taps when the TextView uses a LinkMovementMethod.
                if (mov == null || !(mov instanceof LinkMovementMethod)) {
                    view.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }
}
