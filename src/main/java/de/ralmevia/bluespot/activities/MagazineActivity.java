/*
 * Shows the selected city's magazine issues as ViewPager pages, one MagazineFragment for each
 * issue, starting at the issue whose id is in magazineId. The list comes from the Intent's
 * "magazines" extra, or loadMagazines fetches it on a background thread when it is missing or the
 * application's force-update flag is set, and each of those fetches clears the flag. reloadAdapter
 * rebuilds the pager from the list on the UI thread. goToArticle swaps the given magazine for the
 * instance with the same id in the current list before starting ArticleActivity.
 */
package de.ralmevia.bluespot.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;

import de.ralmevia.bluespot.BluespotApp;
import de.ralmevia.bluespot.R;
import de.ralmevia.bluespot.adapters.MagazinePagerAdapter;
import de.ralmevia.bluespot.data.DataHandler;
import de.ralmevia.bluespot.entities.Magazine;
import de.ralmevia.bluespot.fragments.MagazineFragment;
import de.ralmevia.bluespot.helper.IntentHelper;
import de.ralmevia.bluespot.helper.TabBarHelper;
import de.ralmevia.bluespot.statics.Constants;

import java.io.Serializable;
import java.util.List;

public class MagazineActivity extends BluespotActivity {
	private static final String TAG = "MagazineActivity";
	private ViewPager pager;
	private List<Magazine> magazines;
	private Long magazineId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magazine);
		pager = (ViewPager) findViewById(R.id.pager);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Unchecked cast: the extra must hold a serialized List<Magazine>; getLong yields 0
			// when "magazineId" is absent.
			magazines = (List<Magazine>) bundle.getSerializable("magazines");
			magazineId = bundle.getLong("magazineId");
		}
		if (magazines == null || ((BluespotApp) getApplication()).isForceMagazineUpdate()) {
			Log.d(TAG, "magazine list is null or needs a refresh, fetching...");
			loadMagazines(true);
            ((BluespotApp) getApplication()).setForceMagazineUpdate(false);
		}
        TabBarHelper.setupTabbar(this, getBluespotContext(), Constants.TABBAR_ICON_TYPE.MAGAZINE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the fetch started in onCreate has not finished yet, magazines is still null here and
		// a second fetch starts.
		if (magazines != null && !((BluespotApp) getApplication()).isForceMagazineUpdate()) {
			reloadAdapter();
		} else {
			Log.d(TAG, "resume: magazine list is null or needs a refresh, fetching...");
			loadMagazines(true);
            ((BluespotApp) getApplication()).setForceMagazineUpdate(false);
		}
	}

	public void goToArticle(Magazine magazine, Long articleId) {
		Bundle extras = new Bundle();
        // Prefers the instance from the current list, so the article screen gets the most recently
        // fetched data for that id.
        final Magazine newMagazine = findMagazineFromList(magazine);
        if (newMagazine != null) {
            magazine = newMagazine;
        }
        extras.putSerializable("magazine", magazine);
        Log.d(TAG, "Going to magazine: "+ magazine.toString());
		extras.putLong("articleId", articleId);
		IntentHelper.gotoIntent(this, getBluespotContext(), ArticleActivity.class, extras);
	}

    /**
     * Returns the list element with the same id, the given magazine when none matches, and null
     * when the list is null; goToArticle then keeps its own argument.
     */
    private Magazine findMagazineFromList(final Magazine magazine) {
        Log.d(TAG, "Looking for new magazine for id " + magazine.id);

        if (magazines != null && magazine != null) {
            for (final Magazine magazineNew : magazines) {
                // Compared as long values, because == on two Long objects compares references, not
                // numbers.
                if (magazineNew.id.longValue() == magazine.id.longValue()) {
                    Log.d(TAG, "New magazine found: " + magazineNew.toString());
                    return magazineNew;
                } else {
                    Log.d(TAG, magazineNew.id + "!=" + magazine.id);
                }
            }
            // No match in the current list: keep the given magazine
            return magazine;
        } else {
            Log.d(TAG, "Something is null that shouldn't be");
        }
        return null;
    }

    public void goToIssueList() {
		IntentHelper.gotoIntent(this, getBluespotContext(), MagazineListActivity.class, null, Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("magazines", (Serializable) magazines);
		// magazineId is a Long and stays null when the screen was opened without extras and no
		// issue has loaded yet; putLong would unbox it.
		if (magazineId != null) {
			outState.putLong("magazineId", magazineId);
		}
	}

	private void loadMagazines(final boolean force) {
		getBluespotContext().runInBackground(new Runnable() {
			@Override
			public void run() {
				DataHandler dataHandler = getBluespotContext().getDataHandler();
				if (force) {
					// The data handler is shared through the context, so the force flag set here
					// is reset below after the fetch.
					dataHandler.setForceUpdateFromWeb(force);
				}
				boolean magazinesWereValid = magazines != null;

				magazines = dataHandler.getMagazines(getBluespotContext().getSelectedCity().id);

				if (force) {
					dataHandler.setForceUpdateFromWeb(false);
				}

				Log.d(TAG, "Got magazines from data handler: " + magazines);
				if (magazines != null && !magazines.isEmpty()) {
					Log.d(TAG, "loading adapter, magazines size " + magazines.size());
					// Picks the newest issue according to Magazine.compareTo.
					Magazine latestMagazine = null;
					// A later issue replaces the current pick only when compareTo returns less
					// than zero, so ties keep the earlier one, and magazineId ends as the picked
					// issue's id.
					for (Magazine magazine : magazines) {
						if (latestMagazine == null || latestMagazine.compareTo(magazine) < 0) {
							latestMagazine = magazine;
							magazineId = magazine.id;
						}
						Log.d(TAG, magazine.toString());
					}
					if (!magazinesWereValid) {
						sendGAScreen();
					}
				} else {
					Log.d(TAG, "magazine list is empty");
				}
				// reloadAdapter runs even for a null or empty result, which then shows the
				// no-connection dialog.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadAdapter();
					}
				});
			}
		});
	}

	private void reloadAdapter() {
		// A new adapter on each call, so the pages always match the current list.
		MagazinePagerAdapter adapter = new MagazinePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		if (magazines != null && !magazines.isEmpty()) {
			Log.d(TAG, "reloading adapter, magazines size " + magazines.size());
			for (Magazine magazine : magazines) {
				adapter.addPage(new MagazinePage(magazine));
			}
			adapter.notifyDataSetChanged();
			pager.setCurrentItem(adapter.indexOfId(magazineId));
		} else {
			this.getBluespotContext().getProgressDialogHelper().showNoConnectionDialog();
		}
	}

    @Override
    protected String getGAScreenName() {
        if (magazines != null) {
            String issueName = null;
            // Finds the topic of the issue whose id equals magazineId; with no match the screen
            // name is null. With magazineId 7 and issue 7's topic "Summer" in city "CityA", the
            // result is "city/mag/CityA/Summer/toc".
            for (int i = 0; i<magazines.size(); i++) {
                long issueId = magazines.get(i).id;
                if (issueId == magazineId) {
                    issueName = magazines.get(i).topic;
                    break;
                }
            }
            return issueName == null ? null :
                    String.format("city/mag/%1$s/%2$s/toc", getBluespotContext().getSelectedCity().name, issueName);
        } else {
            return null;
        }
    }

	/**
	 * One pager page for each issue; the title is empty and the page id is the issue id, the same
	 * value stored in magazineId.
	 */
	public class MagazinePage implements MagazinePagerAdapter.Page {
		private final Magazine magazine;

		MagazinePage(Magazine magazine) {
			this.magazine = magazine;
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public Fragment createFragmentInstance() {
			Log.d(TAG, "creating fragment instance: " + magazine.id);
			return MagazineFragment.newInstance(magazine);
		}

		@Override
		public long getId() {
			return magazine.id;
		}
	}
}
