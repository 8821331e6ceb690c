/*
 * Drives the ContactCheck screen under Robolectric, one test at a time, and checks its list,
 * toasts and options menu. Each test gets a freshly set-up activity whose main looper has been
 * drained. The test then acts as a user would, taps through tap() or the menu through the
 * activity's shadow, and reads rows back through row().
 */
package com.lorvevia.ecd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContactCheckTest {
	private ContactCheck activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ContactCheck.class).setup().get();
		// Runs the work queued on the main looper during setup, so posted work has finished before
		// a test reads the list's rows.
		shadowOf(getMainLooper()).idle();
	}

	private CheckBox row(int position) {
		ListView list = activity.getListView();
		// getChildAt takes an index among the rows on screen, not an adapter position, so the
		// first visible position is subtracted: with the list at the top, position 2 is child 2.
		return (CheckBox) list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger's tap on a row: down and up over it, as the screen gets it. */
	private void tap(int position) {
		View row = row(position);
		// getLeft and getTop are relative to the list, so this is the row's centre in the list's
		// own coordinates, which is what the list's touch handling expects.
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		ListView list = activity.getListView();
		// Sends both events to the list rather than to the row, so the list's own click handling
		// picks the row under the point and toggles it.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Moves the looper clock on a second so that delayed work queued by the tap has run before
		// the caller asserts.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void tapOnAGenreRowFlipsItsCheckAndToastsItsPosition() {
		assertEquals(14, activity.getListView().getCount());
		assertEquals("Action", row(0).getText().toString());
		tap(2);
		assertTrue(row(2).isChecked());
		assertFalse(row(1).isChecked());
		// The toast carries the tapped position as text.
		assertEquals("2", ShadowToast.getTextOfLatestToast());
		tap(2);
		assertFalse(row(2).isChecked());
	}

	@Test
	public void menuHoldsSixItemsAndManufacturerAndContactCheckAct() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(6, menu.size());
		assertEquals("contactCheck", menu.getItem(5).getTitle().toString());
		// clickMenuItem picks an item by its id, while getItem(5) above picks by index.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(Build.MANUFACTURER, ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(5);
		// The last item restarts this same screen.
		assertEquals(ContactCheck.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
