/*
 * Drives the private user menu through a Robolectric activity as a user would. Menu clicks open
 * editor dialogs, helpers find buttons by their label text and click them, and each test then
 * reads back what NVPrivateUserMenu or CredentialManager stored. Every step that shows or closes a
 * dialog idles the main looper first, so ShadowDialog.getLatestDialog returns the dialog the last
 * click produced. mActivity and mMenu are set again before each test, and tests assert the length
 * of items() to check that an edit replaced its menu item rather than adding one.
 */
package com.obvavia.longrange.privatemenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.longrange.appfeatures.SetLocalIBMiCredentialsFeature;
import com.obvavia.runtime.NativeRuntime;
import com.obvavia.ui.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The private menu's 5250 session editor, credentials and the local IBM i credentials feature, started as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMenuTest {

	private Activity mActivity;
	/**
	 * Handle of the private user menu; stored sessions are read back through it by items().
	 */
	private long mMenu;

	@Before
	public void startApp() {
		// setup() takes the activity through create, start and resume, so its options menu exists
		// for clickMenuItem.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mMenu = NVPrivateUserMenu.getPrivateUserMenu();
	}

	private static void idle() {
		// Runs the main looper's pending tasks, so posted dialog shows and click handlers finish
		// before the test reads any state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog dialog() {
		// Idles before reading, so a dialog shown from a posted task is already the latest one.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the options menu entry: -1 for a new 5250 session, else the menu's item at that index. */
	private Dialog openSession(int index) {
		// Session entries start one past PRIVATE_MENU_NEW_ID: index -1 gives PRIVATE_MENU_NEW_ID
		// itself, and 0 gives the first stored item. clickMenuItem returns false when no handler
		// takes the id, which fails the test here.
		assertTrue(shadowOf(mActivity).clickMenuItem(Activity.PRIVATE_MENU_NEW_ID + 1 + index));
		return dialog();
	}

	private static void click(Dialog dialog, int textResId) {
		// The label is resolved through the dialog's own context, so it is compared in the same
		// locale the dialog's buttons were inflated with.
		String text = dialog.getContext().getString(textResId);
		View button = find(dialog.getWindow().getDecorView(), text);
		// The failure message names the label that could not be found.
		assertNotNull(text, button);
		button.performClick();
		idle();
	}

	/**
	 * Depth-first search of the view tree; returns the first Button whose text equals the label,
	 * or null when none does.
	 */
	private static View find(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return view;
		// Putting the instanceof check in the loop condition makes leaf views end the loop at
		// once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static EditText edit(Dialog dialog, int id) {
		return dialog.findViewById(id);
	}

	private long[] items() {
		return NVPrivateUserMenu.getMenuItems(mMenu);
	}

	private long storeSession(String title, String host, int port) {
		long item = NVPrivateUserMenu.createNewAEXS5250Session();
		// Slots 0 to 3 hold identifier, title, host and port, as the later asserts read them back;
		// the other slots keep the defaults a new session is saved with.
		NVPrivateUserMenu.setMenuParams(item, new Object[] {"ID0", title, host, port, false, "", "", "", "", "", "", "", true});
		NVPrivateUserMenu.putItemInMenu(mMenu, item);
		// Returns the handle as the menu holds it, not the local one, so tests work with what the
		// menu stores.
		return items()[items().length - 1];
	}

	private static String storeCredential(String title, String hosts) {
		CredentialManager mgr = new CredentialManager();
		// setParams takes title, user, password and a newline-separated host list, and returns the
		// key that getCredentialByKeyOrPublicIdentifier later accepts.
		String key = NVCredential.setParams(mgr.newCredential(CredentialManager.CredentialType.CREDENTIAL_TYPE_IBMI), new String[] {title, "USER", "secret", hosts});
		// The manager is disposed at once; each later lookup builds its own manager.
		mgr.dispose();
		return key;
	}

	@Test
	public void newSessionOpensWithDefaultsAndDonePutsAllParamsInTheMenuCancelLeavesItOut() {
		Dialog dialog = openSession(-1);
		assertEquals("5250 Session", edit(dialog, R.id.private_menu_edit_axes_title).getText().toString());
		TabHost tabs = dialog.findViewById(R.id.private_menu_edit_axes_tabhost);
		assertNotNull(shadowOf(tabs).getSpecByTag("tag1"));
		assertNotNull(shadowOf(tabs).getSpecByTag("tag2"));
		// The advanced panel stays hidden until its toggle button is clicked.
		assertEquals(View.GONE, dialog.findViewById(R.id.private_menu_edit_axes_advanced_options).getVisibility());
		dialog.findViewById(R.id.private_menu_edit_axes_advanced_options_button).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.private_menu_edit_axes_advanced_options).getVisibility());
		edit(dialog, R.id.private_menu_edit_axes_host).setText("as400.example.com");
		edit(dialog, R.id.private_menu_edit_axes_curr_lib).setText("QGPL");
		click(dialog, R.string.main_cmd_done);
		assertFalse(dialog.isShowing());
		// Done on a new session appends exactly one item to the menu.
		assertEquals(1, items().length);
		// An empty port field is stored as 0, and a new session gets an empty identifier in slot
		// 0.
		assertArrayEquals(new Object[] {"", "5250 Session", "as400.example.com", 0, false, "", "", "", "", "", "", "QGPL", true},
				NVPrivateUserMenu.getMenuParams(items()[0]));

		// Cancel on a second new session stores nothing, so the count stays at 1.
		click(openSession(-1), R.string.main_cmd_cancel);
		assertEquals(1, items().length);
	}

	@Test
	public void editedSessionShowsStoredParamsAndDoneStoresTheEditsWithAnEmptyPortAsZero() {
		storeSession("Plant", "plant.example.com", 2300);
		RoboMenu options = new RoboMenu(mActivity);
		// The options menu is built from the stored items, so the first session appears under id
		// PRIVATE_MENU_NEW_ID + 1 with its title.
		mActivity.onPrepareOptionsMenu(options);
		assertEquals("Plant", options.findItem(Activity.PRIVATE_MENU_NEW_ID + 1).getTitle().toString());
		Dialog dialog = openSession(0);
		assertEquals("Plant", edit(dialog, R.id.private_menu_edit_axes_title).getText().toString());
		EditText port = edit(dialog, R.id.private_menu_edit_axes_port);
		assertEquals("2300", port.getText().toString());
		((CheckBox) dialog.findViewById(R.id.private_menu_edit_axes_usessl)).setChecked(true);
		// Ticking SSL switches the port hint to 443 and unticking switches it back to 80; the
		// stored port (2300) stays in the text.
		assertEquals("443", port.getHint().toString());
		((CheckBox) dialog.findViewById(R.id.private_menu_edit_axes_usessl)).setChecked(false);
		assertEquals("80", port.getHint().toString());
		// Clearing the port should store 0, as checked below.
		port.setText("");
		edit(dialog, R.id.private_menu_edit_axes_title).setText("Plant 2");
		click(dialog, R.string.main_cmd_done);

		Object[] params = NVPrivateUserMenu.getMenuParams(items()[0]);
		assertEquals("Plant 2", params[1]);
		assertEquals(0, params[3]);
		// Done on an existing item rewrites it in place; no second item appears.
		assertEquals(1, items().length);
	}

	@Test
	public void advancedOptionsEditTheIdentifierSavedOnDoneAndCancelKeepsIt() {
		storeSession("Plant", "plant.example.com", 0);
		Dialog session = openSession(0);
		click(session, R.string.main_menuitemeditor_advancedoptions_title);
		// The advanced options open as a second dialog on top of the session dialog, so that
		// dialog is the latest one.
		Dialog options = ShadowDialog.getLatestDialog();
		EditText identifier = edit(options, R.id.private_menu_edit_advanced_options_identifier);
		assertEquals("ID0", identifier.getText().toString());
		identifier.setText("ID1");
		// Done here only passes ID1 back to the session dialog; nothing reaches the menu until the
		// session's own Done.
		click(options, R.string.main_cmd_done);
		click(session, R.string.main_menuitemeditor_advancedoptions_title);
		options = ShadowDialog.getLatestDialog();
		edit(options, R.id.private_menu_edit_advanced_options_identifier).setText("ID2");
		// Cancel drops ID2, so the session dialog still carries ID1.
		click(options, R.string.main_cmd_cancel);
		click(session, R.string.main_cmd_done);
		assertEquals("ID1", NVPrivateUserMenu.getMenuParams(items()[0])[0]);
	}

	private static void touchPencil(CredentialEditText field) {
		// Lays the field out 300 px wide, so the touch at x = 295 lands 5 px inside its right
		// edge, where the field opens the editor instead of the picker.
		field.layout(100, 0, 400, 48);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long now = SystemClock.uptimeMillis();
			// A down event and then an up event make one tap; each event takes its own uptime.
			field.onTouchEvent(MotionEvent.obtain(now, now, action, 295, 20, 0));
		}
	}

	@Test
	public void credentialFieldPicksEditsAndAsksThePasswordAgainForAHostItDoesNotServe() {
		// Only the first credential lists the host typed below; the second serves just subdomains
		// of another domain.
		storeCredential("Plant user", "plant.example.com");
		String office = storeCredential("Office user", "*.office.example.com");
		Dialog session = openSession(-1);
		edit(session, R.id.private_menu_edit_axes_host).setText("plant.example.com");
		CredentialEditText field = session.findViewById(R.id.private_menu_edit_axes_credential);

		// the pencil without a credential: a new one with the host as default
		touchPencil(field);
		Dialog editor = dialog();
		// EditTexts are collected in tree order; index 3 is the host list, which a new credential
		// takes from the session's host.
		assertEquals("plant.example.com", ((EditText) find(editor.getWindow().getDecorView(), EditText.class, 3)).getText().toString());
		click(editor, R.string.main_cmd_cancel);

		// picking one that serves the host
		field.performClick();
		Dialog picker = dialog();
		clickRow(picker, "Plant user");
		assertEquals("Plant user", field.getText().toString());
		// After 500 ms no new dialog has appeared, because a credential that already serves the
		// host needs no password.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(picker, ShadowDialog.getLatestDialog());

		// picking one that does not: the password is asked again after a moment, and must not be empty
		field.performClick();
		clickRow(dialog(), "Office user");
		// A credential that does not serve the host brings up a password prompt once the looper
		// has run for a while.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Dialog reEnter = ShadowDialog.getLatestDialog();
		assertNotEquals(session, reEnter);
		// An empty password keeps the prompt open and shows an error alert instead.
		click(reEnter, R.string.main_cmd_done);
		assertTrue(reEnter.isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.main_credentialeditor_error_emptypassword), shadowOf(error).getMessage().toString());
		error.dismiss();
		passwordField(reEnter).setText("secret2");
		click(reEnter, R.string.main_cmd_done);
		assertEquals("Office user", field.getText().toString());
		// Re-entering the password also adds the session's host to the credential, and the new
		// password is stored in slot 2.
		CredentialManager mgr = new CredentialManager();
		long credential = mgr.getCredentialByKeyOrPublicIdentifier(office);
		assertTrue(NVCredential.verifyHostMatch(credential, "plant.example.com", false));
		assertEquals("secret2", NVCredential.getParams(credential)[2]);
		mgr.dispose();

		// the pencil with a credential edits it
		touchPencil(field);
		editor = dialog();
		// With a credential chosen, the pencil opens the editor on that credential; index 0 is its
		// title field.
		assertEquals("Office user", ((EditText) find(editor.getWindow().getDecorView(), EditText.class, 0)).getText().toString());
	}

	private static EditText passwordField(Dialog dialog) {
		// Index 2 in tree order is the password field of the prompt.
		return (EditText) find(dialog.getWindow().getDecorView(), EditText.class, 2);
	}

	/**
	 * Collects every view of the type in depth-first order, so index n picks the n-th match; fewer
	 * matches throw IndexOutOfBoundsException.
	 */
	private static View find(View view, Class<?> type, int index) {
		List<View> found = new ArrayList<>();
		collect(view, type, found);
		return found.get(index);
	}

	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view))
			found.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	/**
	 * Only TextViews with a click listener count as rows, so a heading with the same text is
	 * skipped; no match fails with the title.
	 */
	private static void clickRow(Dialog picker, String title) {
		List<View> rows = new ArrayList<>();
		collect(picker.getWindow().getDecorView(), TextView.class, rows);
		for (View row : rows) {
			if (row.hasOnClickListeners() && title.equals(((TextView) row).getText().toString())) {
				row.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void localIBMiCredentialsFailForAnEmptyPasswordAndCloseOnSuccess() throws Exception {
		// newPeer gives the feature a runtime peer, so its events can be read later through
		// lastEvent.
		SetLocalIBMiCredentialsFeature feature = NativeRuntime.newPeer(new SetLocalIBMiCredentialsFeature());
		// NI_presentUI is not public, so it is opened up through reflection and invoked as the
		// runtime would call it.
		Method present = SetLocalIBMiCredentialsFeature.class.getDeclaredMethod("NI_presentUI", String.class, String.class);
		present.setAccessible(true);
		present.invoke(feature, "QUSER", "Sign in to the local IBM i");
		Dialog dialog = dialog();
		assertEquals("Sign in to the local IBM i", ((TextView) dialog.findViewById(R.id.set_local_ibmi_credential_message)).getText().toString());
		assertEquals("QUSER", edit(dialog, R.id.set_local_ibmi_credential_userprofile).getText().toString());
		click(dialog, R.string.main_cmd_done);
		// With an empty password, Done leaves the dialog open and shows an alert.
		assertTrue(dialog.isShowing());
		assertEquals("Enter the password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		edit(dialog, R.id.set_local_ibmi_crednetial_password).setText("pw");
		click(dialog, R.string.main_cmd_done);
		assertFalse(dialog.isShowing());
		// onDismissed carries false when the dialog closes after saving, and true when it closes
		// by Cancel, as the last assert shows.
		assertArrayEquals(new Object[] {false}, NativeRuntime.lastEvent(feature.peer(), "onDismissed"));
		CredentialManager mgr = new CredentialManager();
		// The saved credential is found by the identifier LOCAL_IBMI, with the password in slot 2.
		assertEquals("pw", NVCredential.getParams(mgr.getCredentialByKeyOrPublicIdentifier("LOCAL_IBMI"))[2]);
		mgr.dispose();

		present.invoke(feature, "QUSER", "Sign in");
		click(dialog(), R.string.main_cmd_cancel);
		assertArrayEquals(new Object[] {true}, NativeRuntime.lastEvent(feature.peer(), "onDismissed"));
	}

	@Test
	public void hostMatchingTakesHostsAndUrlsIgnoringCaseAndPortWithWildcardDomains() {
		CredentialManager mgr = new CredentialManager();
		// One credential with two entries: an exact host and a wildcard domain.
		long credential = mgr.getCredentialByKeyOrPublicIdentifier(storeCredential("C", "plant.example.com\n*.office.example.com"));
		// Matching ignores case; a URL is cut to its host, and a port after the host is ignored.
		assertTrue(NVCredential.verifyHostMatch(credential, "PLANT.example.com", false));
		assertTrue(NVCredential.verifyHostMatch(credential, "https://plant.example.com:8443/ts/appmobile.html", false));
		assertTrue(NVCredential.verifyHostMatch(credential, "plant.example.com:23", false));
		// The wildcard entry matches any subdomain and the bare domain, but not a name that only
		// ends in the same text (xoffice) and not the parent domain.
		assertTrue(NVCredential.verifyHostMatch(credential, "a.office.example.com", false));
		assertTrue(NVCredential.verifyHostMatch(credential, "office.example.com", false));
		assertFalse(NVCredential.verifyHostMatch(credential, "xoffice.example.com", false));
		assertFalse(NVCredential.verifyHostMatch(credential, "example.com", false));
		assertFalse(NVCredential.verifyHostMatch(credential, "", false));
		// With the last argument true, a mismatch also posts an alert that names the credential's
		// title and the host.
		assertFalse(NVCredential.verifyHostMatch(credential, "evil.example.com", true));
		idle();
		assertEquals(mActivity.getString(R.string.main_credential_error_hostmismatch, "C", "evil.example.com"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		mgr.dispose();
	}

	@Test
	public void thirteenParamsRoundTripThroughTheStoredMenu() {
		Object[] params = {"ID", "T", "h", 8470, true, "http://h/ts", "a = 1", "key", "DS", "PGM", "MNU", "LIB", false};
		long item = NVPrivateUserMenu.createNewAEXS5250Session();
		NVPrivateUserMenu.setMenuParams(item, params);
		NVPrivateUserMenu.putItemInMenu(mMenu, item);
		// Clears the peer's menuParams value, so the next read has to rebuild the thirteen values
		// from the stored menu.
		NativeRuntime.set(item, "menuParams", null);
		assertArrayEquals(params, NVPrivateUserMenu.getMenuParams(items()[0]));
		params[1] = "T2";
		// Writing to the stored item updates it in place; the count stays at 1.
		NVPrivateUserMenu.setMenuParams(items()[0], params);
		NativeRuntime.set(items()[0], "menuParams", null);
		assertArrayEquals(params, NVPrivateUserMenu.getMenuParams(items()[0]));
		assertEquals(1, items().length);
	}
}
