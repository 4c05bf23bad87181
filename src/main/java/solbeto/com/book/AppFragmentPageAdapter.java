/*
 * Supplies a pager with the fragments of a caller-provided list, one page per entry in list order;
 * a null list gives zero pages.
 */
package solbeto.com.book;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class AppFragmentPageAdapter extends FragmentPagerAdapter {

    /**
     * Holds the caller's list itself rather than a copy, so later edits to it reach the pager only
     * after notifyDataSetChanged.
     */
    public List<Fragment> mFragmentList;

    public AppFragmentPageAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList == null ? null : mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList == null ? 0 : mFragmentList.size();
    }
}
