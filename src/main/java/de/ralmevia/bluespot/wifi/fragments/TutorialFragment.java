/*
 * Builds the tutorial screen: a pager of tutorial pages with previous/next arrows, a row of
 * progress dots and a continue button whose label depends on the tutorial type and whether the
 * tutorial was finished before. onCreateView reads the tutorial type and registration flag from
 * the hosting activity's intent extras, wires the arrows and the page-change listener, then
 * creates the dots. The page-change listener is the one place that keeps arrows, dots and button
 * label in step with the selected page. Page moves get a zoom-out animation on API 11 and above.
 */
package de.ralmevia.bluespot.wifi.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.activities.TutorialActivity;
import de.ralmevia.bluespot.wifi.adapters.TutorialPagerAdapter;
import de.ralmevia.bluespot.wifi.misc.WifiPreferences;

import java.util.ArrayList;

public class TutorialFragment extends Fragment {
    private FragmentStatePagerAdapter mPageAdapter;
    private ViewPager mPager;
    private Button mContinueButton;
    /**
     * Holds one dot per adapter page, in page order, so index i belongs to page i.
     */
    private ArrayList<ImageView> mProgressIndicators;
    private View mPreviousPageButton;
    private View mNextPageButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity's intent must carry extras with a serialized "type" and an
        // "allow_registration" boolean.
        Bundle args = getActivity().getIntent().getExtras();
        TutorialActivity.Type type = (TutorialActivity.Type) args.getSerializable("type");
        boolean canRegister = args.getBoolean("allow_registration");
        View rootView = inflater.inflate(R.layout.wifi_tutorial, container, false);

        // The adapter decides the page list from the tutorial type and the registration flag, and
        // every bounds check below uses its getCount().
        mPageAdapter = new TutorialPagerAdapter(getActivity().getSupportFragmentManager(), type, canRegister);
        mPager = (ViewPager) rootView.findViewById(R.id.tutorialPager);
        mPager.setAdapter(mPageAdapter);
        // The transformer sets alpha, scale and translation on page views, which the platform
        // offers from API 11, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPreviousPageButton = rootView.findViewById(R.id.previousSlideImageView);
        mNextPageButton = rootView.findViewById(R.id.nextSlideImageView);
        // lock the arrow for the previous slide
        mPreviousPageButton.setVisibility(View.INVISIBLE);
        // now attach the required listeners for the touch events
        mPreviousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On page 0 this gives -1, so the tap is ignored.
                int previousItemIndex = mPager.getCurrentItem() - 1;
                if (previousItemIndex >= 0) {
                    mPager.setCurrentItem(previousItemIndex, true);
                }
            }
        });
        mNextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 4 pages and page 3 shown this gives 4, which is not below getCount(), so
                // the tap is ignored.
                int nextItemIndex = mPager.getCurrentItem() + 1;
                if (nextItemIndex < mPageAdapter.getCount()) {
                    mPager.setCurrentItem(nextItemIndex, true);
                }
            }
        });

        mContinueButton = (Button) rootView.findViewById(R.id.readyTutorialButton);
        // Returning users and the tips-and-tricks tutorial get "quit" from the start; the page
        // listener below never relabels it for them.
        if (WifiPreferences.getTutorialFinished(getActivity()) || type == TutorialActivity.Type.TipsAndTricks) {
            mContinueButton.setText(R.string.quit);
        }

        // The listener reads mProgressIndicators only when a page is selected, so the list, built
        // after this call, is filled by the time it is used.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // The back arrow is hidden on the first page and the forward arrow on the last,
                // matching the bounds checks in the click handlers.
                mPreviousPageButton.setEnabled(page != 0);
                mPreviousPageButton.setVisibility(page != 0 ? View.VISIBLE : View.INVISIBLE);
                mNextPageButton.setEnabled(page < mPageAdapter.getCount() - 1);
                mNextPageButton.setVisibility((page < mPageAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE));

                // Only the dots next to the selected page are switched off, which covers one-page
                // moves such as the arrow taps.
                mProgressIndicators.get(page).setEnabled(true);
                if (page != 0) {
                    mProgressIndicators.get(page - 1).setEnabled(false);
                }
                if (page != mPageAdapter.getCount() - 1) {
                    mProgressIndicators.get(page + 1).setEnabled(false);
                }
                // First-time users see "log in" on the last page and "ready" elsewhere; the
                // tips-and-tricks tutorial keeps "quit".
                if (!WifiPreferences.getTutorialFinished(getActivity()) && type != TutorialActivity.Type.TipsAndTricks) {
                    if (page == mPageAdapter.getCount() - 1) {
                        mContinueButton.setText(R.string.log_in);
                    } else {
                        mContinueButton.setText(R.string.button_ready);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // add progess indicators
        mProgressIndicators = new ArrayList<ImageView>(mPageAdapter.getCount());
        LinearLayout tutorialProgressLayout = (LinearLayout) rootView.findViewById(R.id.tutorialProgressLayout);
        for (int i = 0; i < mPageAdapter.getCount(); i++) {
            ImageView view = new ImageView(getActivity());
            view.setImageResource(R.drawable.wifi_tutorial_progress);
            // Every dot starts disabled so that only the selected page's dot shows as enabled.
            view.setEnabled(false);
            tutorialProgressLayout.addView(view);
            mProgressIndicators.add(view);
        }
        // Lights the dot of the page shown at creation, which was selected before the dots
        // existed.
        int index = mPager.getCurrentItem();
        if (index >= 0 && index < mProgressIndicators.size()) {
            mProgressIndicators.get(index).setEnabled(true);
        }
        return rootView;
    }

    /**
     * Shrinks pages toward 85% size and fades them toward 50% alpha as they move off-centre, and
     * hides pages more than one width away.
     */
    @TargetApi(11)
    protected class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For a 1080x1920 page at scale 0.85 this gives a vertical margin of 144 and a
                // horizontal margin of 81.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages to the left move right and pages to the right move left, by the horizontal
                // margin less half the vertical one; with the numbers above a right-hand page
                // moves by -81 + 72 = -9.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Alpha maps the scale range 0.85..1 onto 0.5..1; at position 0.1 the scale is 0.9
                // and the alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

}
