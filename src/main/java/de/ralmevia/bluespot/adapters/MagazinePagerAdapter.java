/*
 * Keeps an ordered list of Page objects for a fragment pager, creating each page's fragment on
 * demand and reporting the page's own id and title. Pages can be added, inserted, removed and
 * looked up by object or id; none of these methods notifies the pager of the change.
 */
package de.ralmevia.bluespot.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MagazinePagerAdapter extends FragmentPagerAdapter {

	private List<Page> mPages;

	public MagazinePagerAdapter(FragmentManager fm) {
		super(fm);

		mPages = new ArrayList<MagazinePagerAdapter.Page>();
	}

	public void addPage(Page page) {
		mPages.add(page);
	}

	public void addPage(int pos, Page page) {
		mPages.add(pos, page);
	}

	public void removePage(Page page) {
		mPages.remove(page);
	}

	public int indexOfPage(Page page) {
		return mPages.indexOf(page);
	}

	public Page getPage(int position) {
		return mPages.get(position);
	}

	/**
	 * Returns the index of the first page with this id, or -1 when none has it.
	 */
	public int indexOfId(long id){
		for (Page page : mPages) {
			if(id == page.getId()){
				return mPages.indexOf(page);
			}
		}
		return -1;
	}
	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public Fragment getItem(int position) {
		Page page = mPages.get(position);

		// A new fragment is created on each call; the pager decides when getItem is called.
		return page.createFragmentInstance();
	}

	/**
	 * The page's own id, so the fragment kept for a page stays with it when pages are inserted or
	 * removed.
	 */
	@Override
	public long getItemId(int position) {
		return mPages.get(position).getId();
	}

	@Override
	public String getPageTitle(int position) {
		Page page = mPages.get(position);
		return page.getTitle();
	}

	public static interface Page {
		public long getId();

		public String getTitle();

		public Fragment createFragmentInstance();
	}
}
