/*
 * Checks the magazine's issue list end to end with Robolectric and the content server rule. The
 * issue button of the opened magazine leads to MagazineListActivity, whose ListView fills
 * asynchronously and is polled through AppHost.idleUntil. The third row is then scrolled into
 * view, and its texts, title color and cover are checked. Clicking that row yields an intent for
 * magazine 3, and starting that intent must open the pager at index 2.
 */
package de.ralmevia.bluespot.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.ralmevia.bluespot.ContentServerRule;
import de.ralmevia.bluespot.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.AppHost;

import static de.ralmevia.bluespot.activities.MagazineActivityTest.issueButton;
import static de.ralmevia.bluespot.activities.MagazineActivityTest.nextStarted;
import static de.ralmevia.bluespot.activities.MagazineActivityTest.openMagazine;
import static de.ralmevia.bluespot.activities.MagazineActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each test gets a fresh ContentServerRule, so the list content comes from the server the rule
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineListActivityTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void theIssueButtonListsEveryIssueAndARowOpensTheMagazineAtThatIssue() throws Exception {
		// The issue button lives on the page view of the magazine opened by the helper shared with
		// MagazineActivityTest.
		issueButton(page(openMagazine().get())).performClick();
		MagazineListActivity list = (MagazineListActivity) AppHost.follow();
		ListView rows = list.findViewById(R.id.magazine_list);

		// The rows load asynchronously, so the test idles until the first child exists, and a list
		// that never fills fails here.
		assertTrue(AppHost.idleUntil(() -> rows.getChildCount() > 0));
		assertEquals(3, rows.getAdapter().getCount());
		assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Magazine Berlin", "Frühling in Berlin", "03/2015")));
		// The selected position is 2 of 0..2, which is the last of the three issues.
		rows.setSelection(2);
		// Waiting on the last visible position makes sure the row for position 2 has been laid out
		// as a child before it is read.
		assertTrue(AppHost.idleUntil(() -> rows.getLastVisiblePosition() == 2));
		// ListView only holds the visible rows as children, so the adapter position is turned into
		// a child index by subtracting the first visible position; with 1 visible first, child 1
		// is position 2.
		View row = rows.getChildAt(2 - rows.getFirstVisiblePosition());
		assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Gärten im April", "04/2015")));
		// The title background must be a ColorDrawable, or the cast throws, and its ARGB value
		// must equal this exact constant.
		assertEquals(0xFF3A8F3A, ((ColorDrawable) row.findViewById(R.id.magazineTitleLayout).getBackground()).getColor());
		// The cover image arrives later than the row, so the test idles until the ImageView has a
		// drawable.
		assertTrue(AppHost.idleUntil(() -> ((ImageView) row.findViewById(R.id.magazine_cover_image)).getDrawable() != null));

		row.performClick();
		Intent issue = nextStarted();
		// getLongExtra defaults to 0, so a missing magazineId fails just as a wrong one does.
		assertEquals(3, issue.getLongExtra("magazineId", 0));
		MagazineActivity magazine = (MagazineActivity) AppHost.start(issue);
		// The list position carries over to the pager: row 2 opens the magazine at page index 2.
		assertEquals(2, ((ViewPager) magazine.findViewById(R.id.pager)).getCurrentItem());
	}
}
