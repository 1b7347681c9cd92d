/*
 * Feeds a ViewPager from a caller-set list of BaseFragment, adding and removing the fragments
 * through the FragmentManager. instantiateItem and destroyItem queue their changes in one shared
 * transaction, which finishUpdate commits and runs at once. setPrimaryItem marks only the current
 * page as visible to the user. Fragments are tagged by container id and position, and no pager
 * state is saved or restored.
 */
package com.evletix.fragment;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyFpAdapter extends PagerAdapter {
    private static final String TAG = "MyFpAdapter";
    private final FragmentManager fragmentManager;
    private ArrayList<BaseFragment> fragments;

    public ArrayList<BaseFragment> getFragments() {
        return fragments;
    }

    public void setFragments(ArrayList<BaseFragment> fs) {
        fragments = fs;
    }

    public MyFpAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Returns the list's own fragment, so the same instance is added again each time its page is
     * rebuilt.
     */
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as no pages, so the pager can be set up before setFragments is
        // called.
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The fragment is found by its tag rather than taken from object, then detached and
        // removed, so a page leaving the pager is dropped from the FragmentManager instead of
        // being kept detached.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        if(object!=null){
            final long itemId = getItemId(position);
            String tag = makeFragmentTag(container.getId(), itemId);
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            currentTransaction.detach(fragment);
            currentTransaction.remove(fragment);
        }

    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        final long itemId = getItemId(position);

        // Do we already have this fragment?
        String tag = makeFragmentTag(container.getId(), itemId);
        // An existing fragment with this tag is reattached if it is getItem's fragment; otherwise it
        // is removed and getItem's fragment is added under the tag, so one tag names one fragment.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null && fragment != getItem(position)) {
            currentTransaction.remove(fragment);
            fragment = null;
        }
        if (fragment != null) {
            currentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            currentTransaction.add(container.getId(), fragment,
                    makeFragmentTag(container.getId(), itemId));
        }
        if (fragment != currentPrimaryItem) {
            // Fragments other than the primary one start hidden.
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    /**
     * For example, position 2 in a container whose id is 5 gives "android:switcher:5:2".
     */
    private static String makeFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * Shared by instantiateItem and destroyItem until finishUpdate commits it and sets it back to
     * null.
     */
    private FragmentTransaction currentTransaction = null;
    private Fragment currentPrimaryItem = null;

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // The previous primary page loses menu visibility and the user-visible hint before the new
        // one gains them; setting the same fragment again changes nothing.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss lets the pager commit even after the activity has saved its
            // state, and executePendingTransactions applies the changes at once so the fragments'
            // views exist when isViewFromObject is asked.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved for the pager, so restoreState has nothing to read.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
