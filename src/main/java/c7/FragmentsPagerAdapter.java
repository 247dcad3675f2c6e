/*
 * Supplies a pager with fragments taken in order from a list that the caller provides.
 */
package c7;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentsPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public FragmentsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is kept by reference, so position must lie in 0..size-1 of it as it stands now.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
