/*
 * Supplies the two home tabs to a ViewPager and keeps each fragment it creates so callers can
 * reach them. getItem builds each fragment on first request and caches it. The forwarding methods
 * (language change, init, post removal or refresh, back to top) each do nothing until the matching
 * fragment exists.
 */
package com.norvizo.whitemerakcomic.object;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapterHome extends FragmentStatePagerAdapter {

    /**
     * getCount returns this value, but getItem maps only positions 0 and 1 and returns null for
     * any other.
     */
    int mNumOfTabs;
    FragmentNewFeature tabComics;
    FragmentArtistPage tabArtist;

    public PagerAdapterHome(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
    }

    public void changeLanguage(String code) {
        // The language is forwarded only when both tabs exist; if just one was created, neither is
        // updated.
        if (tabComics != null && tabArtist != null) {
            tabArtist.changeLanguage(code);
            tabComics.changeLanguage(code);
        }
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                if (tabComics == null) {
                    tabComics = new FragmentNewFeature();
                }
                return tabComics;
            case 1:
                if (tabArtist == null) {
                    tabArtist = new FragmentArtistPage();
                }
                return tabArtist;
            default:
                return null;
        }
    }

    public void tabArtistInit() {
        if (tabArtist != null) {
            tabArtist.init();
        }
    }

    public void removeArtistPost(String pid) {
        if (tabArtist != null) {
            tabArtist.removeDeletedPost(pid);
        }
    }

    public void refrestArtistPost(String pid) {
        if (tabArtist != null) {
            tabArtist.refreshPost(pid);
        }
    }

    /**
     * Position 0 goes to the comics tab and every other position to the artist tab. It returns
     * false when that tab has not been created yet.
     */
    public Boolean moveBackToTop(int pos) {
        if (pos == 0) {
            if (tabComics != null) {
                return tabComics.moveBackToTop();
            }
        } else {
            if (tabArtist != null) {
                return tabArtist.moveBackToTop();
            }
        }

        return false;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
