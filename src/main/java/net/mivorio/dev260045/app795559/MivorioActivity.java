package net.mivorio.dev260045.app795559;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: sets the content view and the action bar's Up arrow, which leads back to the
 * {@link Dashboard}.
 */
public abstract class MivorioActivity extends Activity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract boolean isDetailActivity();

    /** Simple class names of the screens that list this one. */
    public abstract String[] getParentClassNamesArray();

    /** True when Up leads somewhere. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's content view; called in onCreate. */
    protected abstract void setContentView();

    /** Colours for the toolbar and controls (-1 = the theme's); there is no palette source, so nothing calls it here. */
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarFgColor) {
    }

    /** Reloads the ads some time after start; nothing schedules it here. */
    public void onDelayedAdLoad() {
    }

    /** Nothing is kept across configuration changes. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** The subclasses' options menu, already inflated, ends here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean allowShare) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, Dashboard.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent lists it, so that Up leads somewhere. */
    public static class ParentChecker {

        /** True when the activity is a MivorioActivity named in its own parent list; every caller passes "material". */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String name = activity.getClass().getSimpleName();
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            for (int i = 0; i < names.length; i++) {
                if (name.equals(names[i])) {
                    return true;
                }
            }
            return false;
        }
    }
}
