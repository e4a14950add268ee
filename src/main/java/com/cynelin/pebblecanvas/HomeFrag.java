/*
 * Builds the home page as two swipeable pages, the user's screens at position 0 and the store at
 * position 1, shown in a ViewPager under a title indicator. The fragment tracks the selected page
 * so it can forward options-menu calls to that page's fragment. On the store page it also switches
 * the action bar to list navigation and selects the store's current sort index. Page fragments are
 * found through the tag that FragmentPagerAdapter gives them in the child fragment manager.
 */
package com.cynelin.pebblecanvas;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cynelin.pebblecanvas.ui.PebbleFragment;
import com.cynelin.pebblecanvas.util.Analytics;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class HomeFrag extends PebbleFragment {

    private static final String homeFragLogTag = HomeFrag.class.getSimpleName();

    /**
     * Page index of the store; getItem, the titles order and the navigation mode all depend on it.
     */
    private static final int POS_STORE_FRAG = 1;
    private static final int NUM_FRAGS_IF_NOT_USING_STORE = 1;
    private static final int NUM_FRAGS_IF_USING_STORE = 2;
    /**
     * Filled in onCreateViewSub in page order, so titles.get(position) is the title for that page.
     */
    private final ArrayList<String> titles = new ArrayList<String>();
    private PagerAdapter pager_adapter;
    private ViewPager viewpager;
    /**
     * Starts at 0 to match the pager's first page and changes only in page_selected.
     */
    private int current_selected_fragment = 0;

    /**
     * Only page selection matters here; scroll callbacks are ignored.
     */
    private class PagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            page_selected(position);
        }
    }

    public HomeFrag() {
        App.log(homeFragLogTag, "HomeFrag()");
        // Needed so this fragment receives onPrepareOptionsMenu and onOptionsItemSelected, which
        // it forwards to the current page.
        setHasOptionsMenu(true);
        setRetainInstance(false);
    }

    @Override
    public final View onCreateViewSub(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = null;
        v = inflater.inflate(R.layout.frag_home, container, false);

        Analytics.screen_view("Home Frag");

        // Order must match the positions used by getItem: screens at 0, store at 1.
        titles.add(getString(R.string.my_screens));
        titles.add(getString(R.string.screen_store));

        viewpager = (ViewPager) v.findViewById(R.id.viewpager);
        TitlePageIndicator indicator = (TitlePageIndicator) v.findViewById(R.id.titles);

        // Uses the child fragment manager, which is where frags() later looks up the pages.
        pager_adapter =
                new ScreenSlidePagerAdapter(getChildFragmentManager());
        viewpager.setAdapter(pager_adapter);

        indicator.setViewPager(viewpager);

        // The listener goes to the indicator, which takes the pager's page-change events in
        // setViewPager and passes them on.
        indicator.setOnPageChangeListener(new PagerListener());

        return v;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        App.log(homeFragLogTag, "HomeFrag onOptionsItemSelected");
        boolean handled = false;
        // A page that has not been created yet gives null, and the item is reported as not
        // handled.
        if (frags(current_selected_fragment) == null) {
            App.log(homeFragLogTag, "frag null");
        } else {
            handled = frags(current_selected_fragment).onOptionsItemSelected(item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (frags(current_selected_fragment) == null) {
            App.log(homeFragLogTag, "frag null");
        } else {
            frags(current_selected_fragment).onPrepareOptionsMenu(menu);
        }
    }

    private void setNavigationMode() {
        // For example, with current_selected_fragment 1 the action bar uses list navigation, and
        // with 0 it uses standard mode.
        int mode = current_selected_fragment == POS_STORE_FRAG ? ActionBar.NAVIGATION_MODE_LIST : ActionBar.NAVIGATION_MODE_STANDARD;
        getActivity().getActionBar().setNavigationMode(mode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume so the action bar matches the selected page after returning to
        // this fragment.
        setNavigationMode();
    }

    // tag under which FragmentPagerAdapter registers its page fragments
    private static String makeFragmentName(int viewId, int position) {
        // For a pager with id 123, position 1 gives "android:switcher:123:1".
        return "android:switcher:" + viewId + ":" + position;
    }

    private Fragment frags(int pos) {
        // Returns null before the pager exists or when the adapter has not yet created the page at
        // pos.
        return viewpager != null && getChildFragmentManager() != null ? getChildFragmentManager().findFragmentByTag(makeFragmentName(viewpager.getId(), pos)) : null;
    }

    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called by FragmentPagerAdapter only when no fragment with the page's tag exists yet.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f;
            if (position == POS_STORE_FRAG) {
                f = new StoreFrag();
            } else {
                f = new ScreensFrag();
            }
            return f;
        }

        @Override
        public int getCount() {
            return NUM_FRAGS_IF_USING_STORE;
        }

        @Override
        public String getPageTitle(int position) {
            return titles.get(position);
        }
    }

    private void page_selected(int position) {
        App.log(homeFragLogTag, "page selected: " + position);
        current_selected_fragment = position;
        // show drop down only on store page
        Home home = (Home) getActivity();
        // Invalidating the menu makes the activity call onPrepareOptionsMenu again, which now
        // forwards to the new page.
        home.invalidateOptionsMenu();
        setNavigationMode();
        if (current_selected_fragment == POS_STORE_FRAG) {
            if (frags(POS_STORE_FRAG) == null) {
                App.log(homeFragLogTag, "store frag null");
            } else {
                StoreFrag sf = (StoreFrag) frags(POS_STORE_FRAG);
                int sort_index = sf.now_visible_get_sort_index(true);
                // The store's sort index is used directly as the navigation-list position, so the
                // two orders must match.
                getActivity().getActionBar().setSelectedNavigationItem(sort_index);
            }
        }
    }

}
