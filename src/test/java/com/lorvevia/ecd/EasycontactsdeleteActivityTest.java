/*
 * Runs EasycontactsdeleteActivity from end to end against a ContactsProvider registered on the
 * contacts authority, whose tables hold only the rows a test inserts. Each test seeds contacts
 * with addContact and starts the activity. It then works the disclaimer, row taps, the delete
 * button, the options dialog and Back, and checks the list, the toolbar subtitle, toasts, dialogs
 * and provider row counts. AsyncTask work runs inline and each helper drains the main looper, so
 * loads and deletes have finished before any assert reads them. Calling start() a second time in
 * one test builds a new activity over the same data, which is how tests check what one run leaves
 * for the next.
 */
package com.lorvevia.ecd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EasycontactsdeleteActivityTest {
	private Application app;
	private ContentResolver resolver;
	private ActivityController<EasycontactsdeleteActivity> controller;
	private EasycontactsdeleteActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// Makes each AsyncTask run its background work at once on the calling thread, so the
		// contact load and the deletion are complete when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registered afresh before each test, so every test starts with empty tables.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	private void addContact(String name) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// insert returns the table URI with the new row id appended, and parseId reads that id
		// back.
		long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
		ContentValues row = new ContentValues();
		// The same contact_id goes into raw_contacts and data, so each contact owns one row in all
		// three tables and a deletion can be counted in each of them.
		row.put("contact_id", id);
		resolver.insert(ContactsContract.RawContacts.CONTENT_URI, row);
		resolver.insert(ContactsContract.Data.CONTENT_URI, row);
	}

	private int count(Uri uri) {
		// A null projection and selection return every row, and the try block closes the cursor.
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	private void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private void start() {
		// setup() takes the activity through create, start, resume and becoming visible.
		controller = Robolectric.buildActivity(EasycontactsdeleteActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** First start, then Continue on the disclaimer. */
	private void startAndContinue() {
		start();
		// The positive button is Continue, which lets the contact load start.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	private CharSequence subtitle() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle();
	}

	private void tapRow(int position) {
		// Goes through the list's item-click path without synthesising touch events.
		shadowOf(list()).performItemClick(position);
		idle();
	}

	private void pressDelete() {
		activity.findViewById(R.id.changeButton).performClick();
		idle();
	}

	/**
	 * The options dialog opens from the action_settings menu item. The tests use its items by
	 * index: 0 selects all, 1 deselects all, 2 rates and 3 shows more apps.
	 */
	private ShadowAlertDialog optionsDialog() {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void pressBack() {
		// Both halves of the key press are sent so the activity sees a complete Back.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void firstStartShowsDisclaimerWithLinksAndExitCloses() {
		addContact("Alice");
		start();
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.disclamer_title), shadowOf(disclaimer).getTitle().toString());
		TextView message = (TextView) disclaimer.findViewById(android.R.id.message);
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		Spanned text = (Spanned) message.getText();
		assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
		// Until Continue is pressed no adapter is set, so nothing is loaded.
		assertNull(list().getAdapter());

		LinearLayout ads = (LinearLayout) activity.findViewById(R.id.adsLinearLayout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		// The ad view is in place from the start but hidden.
		assertEquals(View.GONE, ads.getChildAt(0).getVisibility());

		click(disclaimer, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void continueListsNamedContactsSortedByNameWithTheCount() {
		addContact("Carol");
		addContact("Alice");
		// A contact with no name is left out, so of four inserted only three are listed, and they
		// come back sorted rather than in insertion order.
		addContact(null);
		addContact("Bob");
		startAndContinue();
		ListView list = list();
		assertEquals(3, list.getCount());
		assertEquals("Alice", list.getItemAtPosition(0));
		assertEquals("Bob", list.getItemAtPosition(1));
		assertEquals("Carol", list.getItemAtPosition(2));
		assertEquals("3 " + app.getString(R.string.contacts_retrieved), ShadowToast.getTextOfLatestToast());
		assertEquals("3 " + app.getString(R.string.contacts_retrieved), subtitle().toString());
	}

	@Test
	public void tapsToggleRowsAndSelectAllOrDeselectAllActOnEveryRow() {
		addContact("Alice");
		addContact("Bob");
		addContact("Carol");
		startAndContinue();
		String selected = " " + app.getString(R.string.contacts_selected);
		tapRow(0);
		tapRow(2);
		assertEquals("2/3" + selected, subtitle().toString());
		tapRow(0);
		// Each tap toggles a row: rows 0 and 2 give 2/3, then a second tap on row 0 unchecks it
		// and leaves 1/3.
		assertEquals("1/3" + selected, subtitle().toString());
		assertFalse(list().isItemChecked(0));
		assertTrue(list().isItemChecked(2));

		// Select all also checks rows that were already checked, giving 3/3 rather than a toggle.
		optionsDialog().clickOnItem(0);
		assertEquals("3/3" + selected, subtitle().toString());
		assertEquals(3, list().getCheckedItemCount());

		optionsDialog().clickOnItem(1);
		assertEquals("0/3" + selected, subtitle().toString());
		assertEquals(0, list().getCheckedItemCount());
	}

	@Test
	public void deleteWithNothingSelectedOnlyToasts() {
		addContact("Alice");
		startAndContinue();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		pressDelete();
		assertEquals(app.getString(R.string.no_contacts_selected), ShadowToast.getTextOfLatestToast());
		// The same dialog is still the latest, which shows that no confirmation was opened.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI));
	}

	@Test
	public void deleteAsksWithTheCountAndYesDeletesTheSelectedContacts() {
		addContact("Alice");
		addContact("Bob");
		addContact("Carol");
		addContact("Dave");
		startAndContinue();
		tapRow(0);
		tapRow(2);
		pressDelete();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation title is formatted with the number of rows checked, here 2.
		assertEquals(String.format(app.getString(R.string.delete_confirm), 2), shadowOf(confirm).getTitle().toString());
		click(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, count(ContactsContract.Contacts.CONTENT_URI));

		pressDelete();
		// The second press is answered on the same dialog object, so this test expects the
		// confirmation dialog to be shown again rather than built anew.
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		// Yes removes Alice and Carol from all three tables, 4 - 2 = 2 rows each, and the list
		// reloads with Bob and Dave.
		assertEquals(2, count(ContactsContract.Contacts.CONTENT_URI));
		assertEquals(2, count(ContactsContract.RawContacts.CONTENT_URI));
		assertEquals(2, count(ContactsContract.Data.CONTENT_URI));
		assertEquals(2, list().getCount());
		assertEquals("Bob", list().getItemAtPosition(0));
		assertEquals("Dave", list().getItemAtPosition(1));
		assertEquals("2 " + app.getString(R.string.notify_deleted_contacts), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateAndMoreAppsOpenTheStoreOrToastWithoutOne() {
		startAndContinue();
		optionsDialog().clickOnItem(2);
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate link names the app's own package.
		assertEquals("market://details?id=com.lorvevia.ecd", rate.getDataString());
		optionsDialog().clickOnItem(3);
		assertEquals("market://search?q=pub:Example%20Developer", shadowOf(app).getNextStartedActivity().getDataString());

		// With activity checking on, a start with nothing to resolve it fails, so the rate action
		// takes its failure path: it toasts and leaves appJustRated false.
		shadowOf(app).checkActivities(true);
		optionsDialog().clickOnItem(2);
		assertEquals(app.getString(R.string.couldnt_launch_market), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.appJustRated);
	}

	@Test
	public void backAfterADeletionPromptsForARatingThatTheAnswerEnds() {
		addContact("Alice");
		addContact("Bob");
		startAndContinue();
		tapRow(0);
		pressDelete();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Back after a deletion asks for a rating instead of closing.
		pressBack();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.rate_app), shadowOf(prompt).getMessage().toString());
		assertFalse(activity.isFinishing());
		// The neutral answer closes the screen.
		click(prompt, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		controller.pause();

		// The rating is saved: after a later deletion, Back closes the screen with no prompt.
		start();
		// Alice was deleted in the first run, so row 0 is now Bob. No disclaimer is clicked
		// because a later start skips it.
		tapRow(0);
		pressDelete();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		pressBack();
		// No new dialog appeared, so Back closed the screen without asking again.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterStartSkipsTheDisclaimerAndLoadsAtOnce() {
		addContact("Alice");
		startAndContinue();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		controller.pause();
		start();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, shown);
		// On a later start, the first dialog shown is the progress dialog of the load, not the
		// disclaimer.
		assertTrue(shown instanceof ProgressDialog);
		assertEquals(1, list().getCount());
	}
}
