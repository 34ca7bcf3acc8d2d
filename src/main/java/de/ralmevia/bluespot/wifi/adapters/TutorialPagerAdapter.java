/*
 * Supplies a ViewPager with a fixed set of TutorialPage fragments built once in the constructor.
 * Type.Tutorial gets five intro pages and any other type gets three tips pages. The canRegister
 * flag only changes the detail text of the fifth intro page. getItem and getCount read directly
 * from that list, so the pager is handed the same prebuilt fragment for a position every time.
 */
package de.ralmevia.bluespot.wifi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.wifi.activities.TutorialActivity;
import de.ralmevia.bluespot.wifi.fragments.TutorialPage;

import java.util.ArrayList;

/**
 * This adapter is responsible for listing the fragments in the tutorial.
 * 
 */
public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Filled only in the constructor, so page positions stay fixed for the adapter's lifetime.
     */
    private final ArrayList<Fragment> mTutorialPages = new ArrayList<>();

    /**
     * @param fm
     */
    public TutorialPagerAdapter(FragmentManager fm, TutorialActivity.Type type, boolean canRegister) {
        super(fm);
        // Any type other than Tutorial falls through to the three tips pages.
        if (type == TutorialActivity.Type.Tutorial) {
            mTutorialPages.add(TutorialPage.newInstance(R.string.wifi_tutorial_first_title, R.string.wifi_tutorial_first_details,
                    R.drawable.tutorial_01_welcome));
            mTutorialPages.add(TutorialPage.newInstance(R.string.wifi_tutorial_second_title, R.string.wifi_tutorial_second_details,
                    R.drawable.tutorial_02_fast_internet));
            mTutorialPages.add(TutorialPage.newInstance(R.string.wifi_tutorial_third_title, R.string.wifi_tutorial_third_details,
                    R.drawable.tutorial_03_find_hotspot));
            mTutorialPages.add(TutorialPage.newInstance(R.string.wifi_tutorial_fourth_title, R.string.wifi_tutorial_fourth_details,
                    R.drawable.tutorial_04_one_click));
            // This is the only page that depends on canRegister, which selects the detail text for
            // whether account creation is offered.
            mTutorialPages.add(TutorialPage.newInstance(R.string.wifi_tutorial_fifth_title, canRegister ? R.string.wifi_tutorial_fifth_details
                    : R.string.wifi_tutorial_fifth_no_registration_details, R.drawable.tutorial_05_create_account));

        } else {
            mTutorialPages.add(TutorialPage.newInstance(R.string.wifi_tat_first_title, R.string.wifi_tat_first_details, R.drawable.tips_01_privacy));
            mTutorialPages.add(TutorialPage.newInstance(R.string.wifi_tatl_second_title, R.string.wifi_tat_second_details, R.drawable.tips_02_wifi_on));
            mTutorialPages.add(TutorialPage.newInstance(R.string.wifi_tat_third_title, R.string.wifi_tat_third_details, R.drawable.tips_03_notifications));
        }
    }

    /**
     * @param position
     * @return fragment on this position
     */
    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt instance. A position outside 0 to getCount()-1 throws from
        // ArrayList.get.
        return mTutorialPages.get(position);
    }

    /**
     * @return the count of tutorial pages
     */
    @Override
    public int getCount() {
        return mTutorialPages.size();
    }
}
