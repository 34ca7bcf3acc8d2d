/*
 * Re-declares MergeAdapter's getPieces as public and returns the superclass list unchanged.
 */
package de.ralmevia.bluespot.adapters;

import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;

import java.util.List;

public class BetterMergeAdapter extends MergeAdapter {
	@Override
	public List<ListAdapter> getPieces() {
		return super.getPieces();
	}
}
