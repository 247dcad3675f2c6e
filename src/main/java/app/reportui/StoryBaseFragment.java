/*
 * Base fragment that inflates its layout once and keeps the view across onCreateView calls.
 * onViewReady runs only when the fragment is both visible to the user and has a view.
 * setUserVisibleHint and onActivityCreated both try to load, because either may come first.
 */
package app.reportui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class StoryBaseFragment extends Fragment {

    private boolean needsLoad = true;
    private boolean isVisibleToUser;
    private View rootView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        loadIfVisible();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadIfVisible();
    }

    public void loadIfVisible() {
        // needsLoad makes the load one-shot unless hasControls returns true, in which case every
        // qualifying call reloads.
        if (needsLoad || hasControls()) {
            // The visibility hint can arrive before onCreateView. In that case rootView is still
            // null, and the later onActivityCreated call does the load.
            if (isVisibleToUser && rootView != null) {
                needsLoad = false;
                onViewReady();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing rootView means initViews runs once per fragment instance, even if the view is
        // requested again.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    protected abstract int getLayoutId();
    protected abstract void initViews(View root);
    protected abstract void onViewReady();
    protected abstract boolean hasControls();
}
