/*
 * Exercises the screen store from the running app against a live store server over HTTP. Before
 * each test clean_store purges the store class. Each test then writes the rows it needs straight
 * to the server through rest with the master key, so what the app shows can be compared with what
 * was seeded. The app side is driven by paging, the action bar list, tile taps and dialog buttons.
 * settle polls StoreFrag's private static getting flag by reflection, and queries reads its query
 * counter, so tests know when a fetch has finished and whether one was made.
 */
package com.cynelin.pebblecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.pebblecanvas.data.Data;
import com.cynelin.pebblecanvas.data.Screen;
import com.cynelin.pebblecanvas.parse.Backend;
import com.cynelin.pebblecanvas.parse.ParseScreen;
import com.cynelin.pebblecanvas.util.Background;
import com.cynelin.pebblecanvas.util.Settings;
import com.huewu.pla.lib.MultiColumnListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The screen store, from the running app against the running store server (server/start.sh).
 * Each test starts from an empty store class and puts in the rows it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTest {

	private static final String MASTER_KEY = "pebblecanvas-master";
	/**
	 * The REST path of the store class, used for posting and querying rows.
	 */
	private static final String CLASS = "classes/parsescreen4";
	private static final String ME = "me@example.com";
	/**
	 * A user hash unequal to ME.hashCode(), which marks rows as another user's.
	 */
	private static final int OTHER = 12345;
	/** The store class's permissions as the server makes them, with a placeholder for "find". */
	private static final String CLP = "{\"classLevelPermissions\":{\"find\":{%s},\"get\":{\"*\":true},"
			+ "\"count\":{\"*\":true},\"create\":{\"*\":true},\"update\":{\"*\":true},\"delete\":{\"*\":true},"
			+ "\"addField\":{\"*\":true},\"protectedFields\":{\"*\":[]}}}";

	@Before
	public void clean_store() throws Exception {
		// Runs before each test, so counts and orders see only the rows that test seeds.
		rest("DELETE", "purge/parsescreen4", null);
	}

	@Test
	public void first_visit_shows_the_disclaimer_then_pages_of_14_newest_first() throws Exception {
		Home home = start_home();
		List<String> seeded = new ArrayList<String>();
		// Seed i has i downloads and is posted after seed i-1. Prepending builds the newest-first
		// order S15, S14, down to S0, which the store shows.
		for (int i = 0; i < 16; i++) {
			seed("S" + i, "Ann", i, OTHER, 60);
			seeded.add(0, "S" + i);
		}
		store_page(home);
		// Nothing is listed before the disclaimer is accepted.
		assertTrue(names(home).isEmpty());
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Settings.shown_store_disclaimer);
		// The first page is the 14 newest, S15 down to S2.
		assertEquals(seeded.subList(0, 14), settle(home));

		// the device turned: the store keeps its page; a next page the server refuses comes again
		home = (Home) started.get(0).recreate().get();
		assertEquals(seeded.subList(0, 14), names(home));
		MultiColumnListView list = store_list(home);
		// With an empty find permission the next-page query fails. The finally restores find for
		// everyone so later steps and tests can query.
		rest("PUT", "schemas/parsescreen4", String.format(CLP, ""));   // nobody may find
		try {
			list.setSelection(13);
			layout(home);
			// The failed fetch leaves the first page as it was.
			assertEquals(seeded.subList(0, 14), settle(home));
		} finally {
			rest("PUT", "schemas/parsescreen4", String.format(CLP, "\"*\":true"));
		}

		// scrolling to the last tile fetches the next page from offset 14; the short page is the end
		list.setSelection(13);
		layout(home);
		assertEquals(seeded, settle(home));
		// Two rows is fewer than 14, which marks the end. Scrolling to the last tile again must
		// make no query, so the counter must not move.
		int queries = queries();
		list.setSelection(15);
		layout(home);
		assertEquals(seeded, settle(home));
		assertEquals(queries, queries());
	}

	@Test
	public void the_action_bar_list_sorts_and_filters() throws Exception {
		Home home = start_home();
		// Seeds with different download counts, owners and versions. Future is version 61 and is
		// never listed.
		seed("Old popular", "Ann", 50, OTHER, 60);
		seed("Default", "", 5, -1, 60);
		seed("Mine", "Me", 0, ME.hashCode(), 60);
		seed("Future", "Ann", 99, OTHER, 61);
		seed("Newer", "Bob", 1, OTHER, 60);
		open_store(home);
		// The default order is newest first, leaving Future out.
		assertEquals(Arrays.asList("Newer", "Mine", "Default", "Old popular"), settle(home));
		// Entry 1 orders by downloads: 50, 5, 1, 0.
		assertEquals(Arrays.asList("Old popular", "Default", "Newer", "Mine"), choose(home, 1));
		// Entry 2 lists my uploads, which is empty while no email is set.
		assertEquals(Arrays.asList(), choose(home, 2));
		// Entry 3 lists the one row whose user_hash is -1.
		assertEquals(Arrays.asList("Default"), choose(home, 3));
		// Mine's user_hash is this email's hashCode, so with the email set entry 2 finds it.
		Settings.stackmob_email = ME;
		choose(home, 0);
		assertEquals(Arrays.asList("Mine"), choose(home, 2));
	}

	@Test
	public void details_then_download_into_my_screens_counts_one_download() throws Exception {
		Home home = start_home();
		// Seeded with one download, which the dialog shows as "1 download".
		String id = seed("Shared", "Ann", 1, OTHER, 60);
		open_store(home);
		Dialog d = details(home, "Shared");
		assertEquals("Shared", text(d, R.id.name));
		assertEquals("Ann", text(d, R.id.display_name));
		assertEquals("about Shared", text(d, R.id.description));
		assertEquals("1 download", text(d, R.id.downloads));
		// Delete is hidden for a screen another user uploaded.
		assertEquals(View.GONE, d.findViewById(R.id.delete).getVisibility());
		d.findViewById(R.id.download).performClick();
		// Downloading closes the dialog and raises the server's count from 1 to 2.
		until(() -> !d.isShowing() && downloads(id) == 2);
		// The download is appended to the end of Data.screens.
		assertEquals("Shared", Data.screens.get(Data.screens.size() - 1).getName());

		// the database row keeps the store id
		App.is_data_inited = false;
		Background.load_screens_from_db();
		until(() -> App.is_data_inited);
		// The reloaded row still carries the store's objectId as parse_id.
		assertEquals(id, screen("Shared").parse_id);
	}

	@Test
	public void download_and_send_my_own_upload_does_not_count_it() throws Exception {
		Home home = start_home();
		// Seeded with this email's hashCode, so the app treats it as its own upload.
		String id = seed("Mine", "Me", 0, ME.hashCode(), 60);
		Settings.stackmob_email = ME;
		open_store(home);
		Dialog d = details(home, "Mine");
		assertEquals("0 downloads", text(d, R.id.downloads));
		// Send makes the store screen the active one, and it keeps its store id.
		d.findViewById(R.id.send).performClick();
		until(() -> !d.isShowing());
		Screen sent = Data.get_active_screen();
		assertEquals("Mine", sent.getName());
		assertEquals(id, sent.parse_id);
		// The wait of over a second gives any count update time to reach the server, and the count
		// must still be 0.
		long later = System.currentTimeMillis() + 1000;
		until(() -> System.currentTimeMillis() > later);
		assertEquals(0, downloads(id));
	}

	@Test
	public void upload_from_the_row_popup_then_it_shows_in_my_uploads() throws Exception {
		Home home = start_home();
		Account account = new Account(ME, "com.google");
		// An account with the service_mail feature, so the upload dialog's account spinner lists
		// it.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).setFeatures(account, new String[] { "service_mail" });
		Screen screen = Data.screens.get(0);
		row_popup(home, 0, "Upload to the screen store");
		Dialog d = ShadowDialog.getLatestDialog();
		// The spinner's adapter is filled later, hence the wait.
		until(() -> ((Spinner) d.findViewById(R.id.account)).getAdapter() != null);
		assertEquals(ME, ((Spinner) d.findViewById(R.id.account)).getSelectedItem().toString());
		((EditText) d.findViewById(R.id.display_name)).setText("Me");
		((EditText) d.findViewById(R.id.description)).setText("my own");
		d.findViewById(R.id.upload).performClick();
		// Waits on the toast text. String.valueOf turns a missing toast into "null", which never
		// matches.
		until(() -> "Screen uploaded".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The row is found by a user_hash equal to the email's hashCode, which shows that the app
		// wrote that hash.
		JSONObject row = new JSONObject(rest("GET", CLASS + "?where="
				+ URLEncoder.encode("{\"user_hash\":" + ME.hashCode() + "}", "UTF-8"), null))
				.getJSONArray("results").getJSONObject(0);
		assertEquals("Me", row.getString("author_name"));
		assertEquals(screen.getName(), row.getString("name"));

		open_store(home);
		// Entry 2, my uploads, now lists exactly the uploaded screen.
		assertEquals(Arrays.asList(screen.getName()), choose(home, 2));
		assertEquals("my own", text(details(home, screen.getName()), R.id.description));
	}

	@Test
	public void delete_my_upload() throws Exception {
		Home home = start_home();
		// Both are seeded with 0 downloads, and Theirs, posted later, is listed first.
		String id = seed("Mine", "Me", 0, ME.hashCode(), 60);
		seed("Theirs", "Ann", 0, OTHER, 60);
		Settings.stackmob_email = ME;
		open_store(home);
		assertEquals(Arrays.asList("Theirs", "Mine"), settle(home));
		Dialog d = details(home, "Mine");
		d.findViewById(R.id.delete).performClick();
		// The delete confirmation is a new dialog, so the wait is for a dialog other than the
		// details one.
		until(() -> ShadowDialog.getLatestDialog() != d);
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		until(() -> names(home).equals(Arrays.asList("Theirs")));
		assertEquals("Screen deleted from the store", ShadowToast.getTextOfLatestToast());
		// Querying by objectId returns no results, so the row is gone from the server.
		assertEquals(0, new JSONObject(rest("GET", CLASS + "?where="
				+ URLEncoder.encode("{\"objectId\":\"" + id + "\"}", "UTF-8"), null)).getJSONArray("results").length());
	}

	@Test
	public void report_a_screen_by_email() throws Exception {
		Home home = start_home();
		String id = seed("Bad", "Ann", 0, OTHER, 60);
		open_store(home);
		Dialog d = details(home, "Bad");
		d.findViewById(R.id.report).performClick();
		until(() -> ShadowDialog.getLatestDialog() != d);
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// The started activity is a chooser whose EXTRA_INTENT is the mail.
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("reports@screenstore.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body carries the store id and the name on consecutive lines.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("id = '" + id + "'\nname = 'Bad'"));
	}

	@Test
	public void share_a_store_link() throws Exception {
		Home home = start_home();
		String id = seed("Shared", "Ann", 0, OTHER, 60);
		open_store(home);
		details(home, "Shared").findViewById(R.id.share).performClick();
		Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The text holds the store link built from the id, with a space on each side.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(" http://canvasscreen/" + id + " "));
	}

	@Test
	public void a_store_link_opens_the_details_after_the_disclaimer() throws Exception {
		// Rows are seeded before any Home exists, so there is no listed screen to copy, and
		// seed_without_app builds a one-layer screen JSON by hand.
		String id = seed_without_app("Linked", OTHER, 60);
		String future = seed_without_app("Future", OTHER, 61);
		// Home is started by the link itself. The disclaimer has not been accepted yet, so it
		// comes before the details.
		ActivityController<Home> c = Robolectric.buildActivity(Home.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://canvasscreen/" + id))).setup();
		started.add(c);
		until(() -> App.is_data_inited);
		click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		until(() -> "Linked".equals(text(ShadowDialog.getLatestDialog(), R.id.name)));

		// An id the server lacks and a version 61 row both end in the same not-found toast.
		for (String unknown : new String[] { "nosuchid", future }) {
			// Resetting the toasts makes the wait below see a fresh toast for each link.
			ShadowToast.reset();
			c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://canvasscreen/" + unknown))).resume();
			until(() -> "Screen not found in the store".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		}
	}

	@Test
	public void a_downloaded_screen_offers_its_original_store_entry() throws Exception {
		Home home = start_home();
		seed("Shared", "Ann", 0, OTHER, 60);
		open_store(home);
		Dialog d = details(home, "Shared");
		d.findViewById(R.id.download).performClick();
		until(() -> !d.isShowing());
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(0);
		until(() -> screens_listed(home).size() == 11);
		row_popup(home, 10, "View the original store entry");
		until(() -> "Shared".equals(text(ShadowDialog.getLatestDialog(), R.id.name)));
	}

	@Test
	public void compress_and_decompress() throws Exception {
		String json = "{\"name\":\"Temp\",\"dynamic_format\":\"%C\u00b0C\"}";
		// The byte path round-trips text that contains a non-ASCII degree sign.
		assertEquals(json, Backend.decompress(Backend.compressToBytes(json)));
		// the String path holds each byte as one ISO-8859-1 char and drops the 194 lead byte
		String packed = Backend.compress(json);
		assertFalse(packed.equals(json));
		assertEquals(json, Backend.decompress(packed));
		// line breaks are dropped, empty text stays empty
		assertEquals("ab", Backend.decompress(Backend.compressToBytes("a\nb")));
		// null compresses to no bytes, and no bytes decompress to empty text.
		assertEquals(0, Backend.compressToBytes(null).length);
		assertEquals("", Backend.decompress(new byte[0]));
		assertEquals("", Backend.compress(""));
		assertNull(Backend.decompress((String) null));
	}

	// ---- helpers

	private static void open_store(Home home) {
		// Setting the flag skips the disclaimer dialog.
		Settings.shown_store_disclaimer = true;
		store_page(home);
		settle(home);
	}

	private static void store_page(Home home) {
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
		until(() -> true);
	}

	/** Chooses an entry of the action bar's list; returns what the store then shows. */
	private static List<String> choose(Home home, int position) {
		home.getActionBar().setSelectedNavigationItem(position);
		// The layout pass lets the store lay out the new results before they are read.
		layout(home);
		return settle(home);
	}

	/** Waits until the store's query has come back; returns the names it shows. */
	private static List<String> settle(Home home) {
		// getting is StoreFrag's private static flag, read by reflection, and the wait ends once
		// it is false.
		until(() -> !((Boolean) get_static("getting")));
		return names(home);
	}

	/** Taps the store tile of that name; returns the details dialog. */
	private static Dialog details(Home home, String name) {
		// Laid out first so the tile has a child view. Its child index is its position less the
		// first visible position.
		layout(home);
		MultiColumnListView list = store_list(home);
		int pos = names(home).indexOf(name);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		// Waits for the details dialog itself, the one with a downloads view, not an earlier
		// dialog.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.downloads) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the share popup of a row in My screens and chooses the entry with that title. */
	private static void row_popup(Home home, int position, String title) {
		ListView rows = find_list(home.getWindow().getDecorView());
		// Selecting the row and laying out brings it on screen before its share button is tapped.
		rows.setSelection(position);
		layout(home);
		rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(R.id.share).performClick();
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView items = (ListView) content.findViewById(com.selraro.android.lib.newpopupmenu.R.id.items);
		ListAdapter a = items.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View item = a.getView(i, null, items);
			if (title.equals(((TextView) item.findViewById(com.selraro.android.lib.newpopupmenu.R.id.title)).getText().toString())) {
				items.performItemClick(item, i, i);
				until(() -> true);
				return;
			}
		}
		throw new AssertionError("no popup entry " + title);
	}

	private static void click(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		until(() -> true);
	}

	private static String text(Dialog d, int id) {
		View v = d == null ? null : d.findViewById(id);
		// Returns null when there is no dialog or the view is not a TextView, so waits can poll it
		// before the dialog exists.
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	private static void layout(Home home) {
		// Measured at exactly 480 by 800 so the lists place their children, which taps and
		// getChildAt need.
		View root = home.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		until(() -> true);
	}

	private static MultiColumnListView store_list(Home home) {
		return find(home.getWindow().getDecorView(), MultiColumnListView.class);
	}

	private static List<String> names(Home home) {
		List<String> names = new ArrayList<String>();
		MultiColumnListView list = store_list(home);
		// The null checks give an empty list before the store list or its adapter exists, as
		// before the disclaimer.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((ParseScreen) list.getAdapter().getItem(i)).name);
		return names;
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(View v, Class<T> type) {
		// A depth-first search that returns the first view of the type, or null.
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Puts a store row straight into the server: a built-in screen renamed. */
	private static String seed(String name, String author, int downloads, int user_hash, int version) throws Exception {
		// Copies the first listed screen and renames its first layer, which sets the name. The
		// description matches what the details test reads.
		Screen s = Data.screens.get(0).deep_copy();
		s.defs.get(0).name = name;
		s.description = "about " + name;
		return post(name, author, downloads, user_hash, version, s.to_json());
	}

	private static String seed_without_app(String name, int user_hash, int version) throws Exception {
		// A single background layer at version 60, written as JSON.
		return post(name, "Ann", 0, user_hash, version, "{\"defs\":[{\"type\":\"LayerBackground\",\"properties\":"
				+ "{\"name\":\"" + name + "\",\"height\":0,\"background_colour\":1,\"pos_x\":0,\"pos_y\":0,\"width\":0}}],\"canvas_version\":60}");
	}

	private static String post(String name, String author, int downloads, int user_hash, int version, String json) throws Exception {
		JSONObject o = new JSONObject();
		o.put("name", name);
		o.put("author_name", author);
		o.put("downloads", downloads);
		o.put("user_hash", user_hash);
		o.put("canvas_version", version);
		// The json column is a Bytes value: the compressed screen JSON in base64.
		o.put("json", new JSONObject().put("__type", "Bytes")
				.put("base64", Base64.getEncoder().encodeToString(Backend.compressToBytes(json))));
		// Returns the new row's objectId, which tests use as the store id.
		return new JSONObject(rest("POST", CLASS, o.toString())).getString("objectId");
	}

	private static int downloads(String id) {
		try {
			// Exceptions become AssertionError so the lambda passed to until can call this.
			return new JSONObject(rest("GET", CLASS + "/" + id, null)).getInt("downloads");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The store server's REST API, with the master key. */
	private static String rest(String method, String path, String body) throws Exception {
		// The master key header lets the test write rows, change permissions and purge the class.
		HttpURLConnection c = (HttpURLConnection) new URL(App.STORE_SERVER + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", App.STORE_APP_ID);
		c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
		c.setRequestProperty("Content-Type", "application/json");
		// Only requests with a body switch the connection to output.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// getInputStream throws on an error status, so a failed request fails the test.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString("UTF-8");
		}
	}

	private static int queries() {
		// query_sequence counts store queries, so reading it before and after shows whether a
		// fetch happened.
		return ((AtomicInteger) get_static("query_sequence")).get();
	}

	private static Object get_static(String name) {
		try {
			Field f = StoreFrag.class.getDeclaredField(name);
			// setAccessible reaches the private field, and get(null) reads it as a static.
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
