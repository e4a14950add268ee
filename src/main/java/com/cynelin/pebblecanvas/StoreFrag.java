/*
 * Shows screens fetched from a Parse class in a multi-column list, loading them a page at a time
 * as the user scrolls. It starts again from the first row whenever the sort choice changes or a
 * refresh event arrives. Loaded rows, the paging position and the flags live in static fields, so
 * a fragment recreated by a configuration change reuses them; onDestroy clears them otherwise.
 * query runs a background find whose callback converts the results and hands them to populate,
 * which appends them to the shared list and lets populate_listview build or notify the adapter. A
 * sequence counter makes callbacks of superseded queries do nothing.
 */
package com.cynelin.pebblecanvas;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cynelin.pebblecanvas.events.EventRefreshStore;
import com.cynelin.pebblecanvas.parse.ParseScreen;
import com.cynelin.pebblecanvas.pebblesim.PebbleSim;
import com.cynelin.pebblecanvas.ui.DialogStoreDetails;
import com.cynelin.pebblecanvas.ui.DialogStoreDisclaimer;
import com.cynelin.pebblecanvas.ui.PebbleFragment;
import com.cynelin.pebblecanvas.ui.PebbleSimBridge;
import com.cynelin.pebblecanvas.util.Analytics;
import com.cynelin.pebblecanvas.util.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreFrag extends PebbleFragment implements ActionBar.OnNavigationListener, PLA_AbsListView.OnScrollListener, PLA_AdapterView.OnItemClickListener {

	private static final String store_frag_log_tag = StoreFrag.class.getSimpleName();

	/**
	 * Spinner positions that filter by uploader instead of choosing a sort field; both sort by
	 * creation time, while other positions index sort_fields directly.
	 */
	private static final int SORT_KEY_MY_UPLOADS = 2;
	private static final int SORT_KEY_DEFAULT_SCREENS = 3;
	/**
	 * Values matched against user_hash in place of a user's email hash: one selects the default
	 * screens, the other is used when no email is stored.
	 */
	private static final int DEFAULT_SCREENS_HASH = -1;
	private static final int NOT_LOGGED_IN_HASH = -2;

	// static so the data is kept across config changes
	private static boolean loaded = false;
	/**
	 * Spinner position of the current sort; reset to 0 only when the fragment is destroyed outside
	 * a configuration change.
	 */
	private static int sort_index;

	private MultiColumnListView list;
	private RemoteScreenAdapter adapter;
	/**
	 * Cleared for each new list view, so the first populate_listview on that view attaches a fresh
	 * adapter.
	 */
	private boolean initalised_listview;

	private static final String sort_fields[] = {
		"createdAt",
		"downloads"
	};

	/**
	 * Page size; a page that converts to fewer screens than this sets end, which stops further
	 * paging.
	 */
	private static final int QUERY_LIMIT = 14;
	/**
	 * Backing list of the adapter, shared across fragment instances; null after a destroy that is
	 * not a configuration change, until the next constructor.
	 */
	private static LinkedList<ParseScreen> screens;
	/**
	 * getting is true while a query is outstanding and keeps onScroll from asking for another
	 * page; end is true once a short page has arrived.
	 */
	private static boolean getting = false;
	private static boolean end = false;
	// used to ignore results of superseded queries
	private static AtomicInteger query_sequence = new AtomicInteger(0);
	/**
	 * Last row index requested so far. The next page starts at prev_end + 1. Static like the
	 * loaded pages, so a recreated fragment goes on after the rows it keeps.
	 */
	private static int prev_end;

	private static int[] BACKGROUND_DRAWABLES = {
		R.drawable.store_item_red,
		R.drawable.store_item_orange,
		R.drawable.store_item_grey
	};

	/**
	 * Row view holder stored as the row's tag; ps is read back by onItemClick to open the details
	 * dialog.
	 */
	private class ItemHolder {
		ParseScreen ps;
		PebbleSimBridge sim_bridge;
		TextView name;
		LinearLayout ll_for_bg;
		TextView author;
	}

	public StoreFrag() {
		setHasOptionsMenu(false);
		setRetainInstance(false);
		// Only created when missing, so rows kept across a configuration change survive the new
		// instance.
		if (screens == null) {
			screens = new LinkedList<ParseScreen>();
		}
	}

	@Override
	public void onDestroy() {
		if (!config_changing) {
			screens = null;
			loaded = false;
			sort_index = 0;
		} else {
			App.log(store_frag_log_tag, "keeping statics");
		}
		super.onDestroy();
	}

	@Override
	public final View onCreateViewSub(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_store, container, false);

		LinearLayout ll = (LinearLayout) v;
		int req_item_width = getResources().getDimensionPixelSize(R.dimen.store_screen_item_width);
		list = new MultiColumnListView(inflater.getContext(), req_item_width);
		list.setOnItemClickListener(this);
		ll.addView(list);
		list.setOnScrollListener(this);
		// The list was just created, so any adapter from a previous view must not be reused.
		initalised_listview = false;

		String[] sort_descs = getResources().getStringArray(R.array.store_sort_desc);
		ArrayAdapter<String> sort_adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item, sort_descs);
		getActivity().getActionBar().setListNavigationCallbacks(sort_adapter, this);

		// Rows kept from before a configuration change are shown straight away instead of being
		// queried again.
		if ((loaded) && (screens.size() > 0)) {
			App.log(store_frag_log_tag, "onCreateViewSub pop listview");
			populate_listview(inflater.getContext());
		}
		return v;
	}

	/**
	 * Called when the store becomes visible. The first load only happens once the disclaimer has
	 * been accepted. Until then, loaded stays false, so every call repeats this check, and a call
	 * with show_dialog_maybe false does nothing. The current sort position is returned either way.
	 */
	public int now_visible_get_sort_index(boolean show_dialog_maybe) {
		if (!loaded) {
			Analytics.screen_view("Store Frag");
			if (!Settings.shown_store_disclaimer) {
				if (show_dialog_maybe) {
					DialogStoreDisclaimer publish = new DialogStoreDisclaimer();
					DialogStoreDisclaimer.callback = this;
					DialogStoreDisclaimer.screen_id = null;
					publish.show(getFragmentManager(), "tag");
				}
			} else {
				query(true);
				loaded = true;
			}
		}
		return sort_index;
	}

	@SuppressWarnings("LocalCanBeFinal")
	private void populate_listview(Context context) {
		// The first call on a view wraps the shared screens list in a new adapter; later calls
		// only notify it, because the adapter already reads that same list.
		if (initalised_listview == false) {
			// first time load of data, so init
			if (list != null) {
				if (screens == null) {
					App.log(store_frag_log_tag, "full init screens null");
				} else {
					App.log(store_frag_log_tag, "load full init: " + screens.size());

					adapter = new RemoteScreenAdapter(context);
					list.setAdapter(adapter);
					initalised_listview = true;

					list.invalidate(); // TODO: needed?
				}
			} else {
				App.log(store_frag_log_tag, "list null; skipping load init");
			}
		} else {
			App.log(store_frag_log_tag, "load notifyDataSetChanged: " + screens.size());
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("UnusedParameters")
	private void populate(int start_index, int end_index, List<ParseScreen> page_screens) {
		App.assert_thread(store_frag_log_tag, true, "populate: " + start_index + "->" + end_index);
		if (screens != null) {
			// A page starting at row 0 replaces the contents; later pages append. For example, 14
			// results with one failed conversion leave 13 screens, so end becomes true.
			if (start_index == 0) {
				screens.clear();
			}
			end = page_screens.size() >= QUERY_LIMIT ? false : true;
			for (ParseScreen ps : page_screens) {
				// Screens without screen data are dropped, so the list can hold fewer rows than
				// the server returned.
				if (ps.screen != null) {
					screens.add(ps);
				}
			}
			if (getActivity() != null) {
				populate_listview(getActivity());
				getActivity().setProgressBarIndeterminateVisibility(false);
			} else {
				App.log(store_frag_log_tag, "populate() getActivity() null");
			}
		} else {
			App.log(store_frag_log_tag, "screens null");
		}
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fetches the next page once the last visible row reaches the total, e.g. first 10 plus 4
		// visible equals 14 loaded rows. It is skipped while a query is running, after the last
		// page, before the first load, or on an empty list.
		if ((!getting) && (!end) && (loaded) && (totalItemCount != 0)) {
			// calc if we need to load any more (will be called on any change)
			int last_visible = firstVisibleItem + visibleItemCount;
			if (last_visible >= totalItemCount) {
				query(false);
			}
		}
	}

	private void query(boolean blank) {
		// Bumping the counter first makes every earlier query's callback see a mismatch and drop
		// its result.
		final int this_query_sequence = query_sequence.incrementAndGet();
		App.log(store_frag_log_tag, "query(): blank = " + blank + " sequence = " + this_query_sequence);

		final int page_start;
		if (blank) {
			page_start = 0;
			// Cleared and redrawn at once so rows of the old sort vanish while the new ones load.
			screens.clear();
			populate_listview(getActivity());
		} else {
			if (end) {
				App.log(store_frag_log_tag, "already end");
				return;
			}
			page_start = prev_end + 1;
		}

		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		// The first page covers rows 0..13 and sets prev_end to 13, so the next scroll page starts
		// at 14 and ends at 27. prev_end moves before the result arrives and is moved back on
		// failure.
		final int end_index = (page_start + QUERY_LIMIT) - 1;
		prev_end = end_index;

		getting = true;

		final ParseQuery<ParseObject> queryP = ParseQuery.getQuery("parsescreen4");
		// Limits results to screens whose canvas_version is no newer than the installed one.
		queryP.whereLessThanOrEqualTo("canvas_version", App.canvas_installed_version);
		queryP.setLimit(QUERY_LIMIT);
		queryP.setSkip(page_start);

		String sort_field;
		if (sort_index == SORT_KEY_MY_UPLOADS) {
			if (Settings.stackmob_email == null) {
				// not logged in
				queryP.whereEqualTo("user_hash", NOT_LOGGED_IN_HASH);
			} else {
				// "My uploads" matches the hashCode of the stored email, so it only finds screens
				// saved with that same hash.
				queryP.whereEqualTo("user_hash", Settings.stackmob_email.hashCode());
			}
			sort_field = sort_fields[0];
		} else if (sort_index == SORT_KEY_DEFAULT_SCREENS) {
			queryP.whereEqualTo("user_hash", DEFAULT_SCREENS_HASH);
			sort_field = sort_fields[0];
		} else {
			sort_field = sort_fields[sort_index];
		}
		queryP.addDescendingOrder(sort_field);
		queryP.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> result, ParseException e) {
				if (e == null) {
					App.log(store_frag_log_tag, "success: " + result.size() + " sequence = " + this_query_sequence);
					// Only the latest query applies its result and clears getting; a stale success
					// leaves getting to the newer query that set it.
					if (query_sequence.get() == this_query_sequence) {
						List<ParseScreen> parseScreens = new ArrayList<ParseScreen>();
						for (ParseObject ps : result) {
							if (ps != null) {
								try {
									ParseScreen s = ParseScreen.fromParseObject(ps);
									parseScreens.add(s);
								} catch (NullPointerException ex) {
									App.exception(store_frag_log_tag, ex);
									Status.update_status(R.string.invalid_screen_file);
								} catch (IOException ex) {
									App.exception(store_frag_log_tag, ex);
									Status.update_status(R.string.invalid_screen_file);
								}
							} else {
								App.log(store_frag_log_tag, "ps null");
							}
						}
						populate(page_start, end_index, parseScreens);
						getting = false;
					} else {
						App.log(store_frag_log_tag, "old sequence.. returning..");
					}
				} else {
					App.log(store_frag_log_tag, "failure: " + e + " sequence = " + this_query_sequence);
					// On failure, end and the list stay unchanged, and the next page starts here
					// again. Only the current query clears getting and the spinner.
					if (query_sequence.get() != this_query_sequence) {
						App.log(store_frag_log_tag, "old sequence.. returning..");
					} else {
						prev_end = page_start - 1;
						getting = false;
						if (getActivity() != null) {
							getActivity().setProgressBarIndeterminateVisibility(false);
						}
					}
				}
			}
		});
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem m;
		m = menu.findItem(R.id.publish);
		m.setEnabled(false);
		m.setVisible(false);

		m = menu.findItem(R.id.flip_colours);
		m.setEnabled(false);
		m.setVisible(false);

		m = menu.findItem(R.id.add);
		m.setEnabled(false);
		m.setVisible(false);

		m = menu.findItem(R.id.backup);
		m.setEnabled(false);
		m.setVisible(false);

		super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("UnusedParameters")
	@Override
	protected void refresh_store_callback(EventRefreshStore event) {
		App.assert_thread(store_frag_log_tag, true, "refresh_store_callback " + event);
		if (loaded) {
			if (event.screen_to_delete != null) {
				App.log(store_frag_log_tag, "refresh_store_callback, delete and redraw..");
				if ((screens != null) && (screens.contains(event.screen_to_delete))) {
					screens.remove(event.screen_to_delete);
					populate_listview(getActivity());
				}
			} else {
				App.log(store_frag_log_tag, "refresh_store_callback, query..");
				query(true);
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		// Re-queries only on a real change after loading; before that, the stored position is
		// simply used by the first query.
		if (position != sort_index) {
			sort_index = position;
			if (loaded) {
				App.log(store_frag_log_tag, "sort: " + position + ", query..");
				query(true);
			}
		}
		return true;
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
		// The holder is the tag set in getView; its ps is handed to the dialog through a static
		// field.
		ItemHolder holder = (ItemHolder) view.getTag();
		if (holder != null) {
			DialogStoreDetails sdd = new DialogStoreDetails();
			DialogStoreDetails.screen = holder.ps;
			sdd.show(getFragmentManager(), "tag");
		}
	}

	private class RemoteScreenAdapter extends ArrayAdapter<ParseScreen> {

		public RemoteScreenAdapter(Context context) {
			// Wraps the static screens list itself, so changes made elsewhere appear after
			// notifyDataSetChanged. Resource id 0 is unused because getView inflates its own
			// layout.
			super(context, 0, screens);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ItemHolder holder;
			if (row == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();

				holder = new ItemHolder();

				row = inflater.inflate(R.layout.frag_store_screen_item, parent, false);

				holder.name = (TextView) row.findViewById(R.id.name);

				holder.author = (TextView) row.findViewById(R.id.author);

				PebbleSim sim = (PebbleSim) row.findViewById(R.id.sim);
				holder.sim_bridge = new PebbleSimBridge();
				holder.sim_bridge.set_sim_callbacks(null, sim);

				holder.ll_for_bg = (LinearLayout) row.findViewById(R.id.ll_for_bg);

				row.setTag(holder);

			} else {
				holder = (ItemHolder) row.getTag();
			}

			if (screens != null) {
				holder.ps = screens.get(position);
				if (holder.ps.screen != null) {
					// Backgrounds cycle by position: position 4 gives 4 % 3 = 1, the second
					// drawable.
					holder.ll_for_bg.setBackgroundResource(BACKGROUND_DRAWABLES[position % BACKGROUND_DRAWABLES.length]);

					holder.sim_bridge.set_screen(holder.ps.screen);
					holder.name.setText(holder.ps.screen.getName());
					// The author line is hidden when the name is null or empty, so recycled rows
					// never show a stale author.
					if ((holder.ps.author_name != null) && (!holder.ps.author_name.isEmpty())) {
						holder.author.setText(holder.ps.author_name);
						holder.author.setVisibility(View.VISIBLE);
					} else {
						holder.author.setVisibility(View.GONE);
					}
				} else {
					App.log(store_frag_log_tag, "  getView: bs.screen null");
				}
			}

			return row;
		}
	}

}
