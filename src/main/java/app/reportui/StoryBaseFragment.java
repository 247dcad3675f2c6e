package app.reportui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Loads data once the fragment is both visible and has a view. Either can come first, so both
 * callbacks try.
 */
public abstract class StoryBaseFragment extends Fragment {

    private boolean needsLoad = true;
    private boolean isVisibleToUser;
    private View rootView;

    @Override
    public void I1(boolean isVisibleToUser) {
        super.I1(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        loadIfVisible();
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);
        loadIfVisible();
    }

    public void loadIfVisible() {
        // needsLoad makes the load one-shot unless isLazyEnabled returns true, in which case every
        // qualifying call reloads.
        if (needsLoad || isLazyEnabled()) {
            if (isVisibleToUser && rootView != null) {
                needsLoad = false;
                loadData();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept, so inflation and initView run once per fragment instance and later
        // calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            initView(rootView);
        }
        return rootView;
    }

    protected abstract int getLayoutId();
    protected abstract void initView(View root);
    protected abstract void loadData();
    protected abstract boolean isLazyEnabled();
}
