package app.actionbar;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.RestrictTo;

/**
 * Base class for action modes.
 */
public abstract class ActionModeBase {
    /**
     * Only recorded here. canTitleBeOptional does not read it.
     */
    public boolean titleOptional;
    /**
     * Caller-owned data that this class stores but never reads.
     */
    public Object tag;

    /**
     * Returns the custom view for this mode.
     *
     * @return The custom view set with {@link #setCustomView(View)} or null if not set.
     */
    public abstract View getCustomView();

    /**
     * Returns the menu of actions used for this mode.
     *
     * @return the menu used for this mode.
     */
    public abstract Menu getMenu();

    /**
     * Returns a MenuInflater for this mode.
     *
     * @return a MenuInflater.
     */
    public abstract MenuInflater getMenuInflater();

    /**
     * Returns the subtitle of this mode.
     *
     * @return The subtitle.
     */
    public abstract CharSequence getSubtitle();

    /**
     * Returns the title of this mode.
     *
     * @return The title.
     **/
    public abstract CharSequence getTitle();

    /**
     * Invalidates this action mode.
     */
    public abstract void invalidate();

    /**
     * Finishes this action mode.
     */
    public abstract void finish();

    /**
     * Sets a custom view for this mode.
     *
     * @param view The custom view.
     */
    public abstract void setCustomView(View view);

    /**
     * Sets the subtitle of this mode.
     *
     * @param subtitle The new subtitle.
     */
    public abstract void setSubtitle(CharSequence subtitle);

    /**
     * Sets the subtitle of this mode.
     *
     * @param resId The new subtitle.
     */
    public abstract void setSubtitle(int resId);

    /**
     * Sets the title of this mode.
     *
     * @param title The new title.
     */
    public abstract void setTitle(CharSequence title);

    /**
     * Sets the title of this mode.
     *
     * @param resId The new title.
     */
    public abstract void setTitle(int resId);

    /**
     * Sets whether the title of this mode is optional or not.
     *
     * @param titleOptional true to make the title optional.
     */
    public void setTitleOptional(boolean titleOptional) {
        this.titleOptional = titleOptional;
    }

    /**
     * @return whether this action mode is considered to be UI-focusable. False here.
     */
    public boolean isUiFocusable() {
        return false;
    }

    /**
     * The base class always allows it. Subclasses may report false regardless of titleOptional.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public boolean canTitleBeOptional() {
        return true;
    }

    /**
     * Set the tag for this action mode.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Get the tag associated with this action mode.
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Returns true if the title of this mode is optional, false otherwise.
     *
     * @return true if the title of this mode is optional.
     * @see #setTitleOptional(boolean)
     */
    public boolean isTitleOptional() {
        return titleOptional;
    }

    /**
     * Lifecycle callbacks for a mode. In ToolbarActionMode, invalidate re-runs onPrepareActionMode
     * and finish calls onDestroyActionMode once.
     */
    public interface ActionModeCallback {
        public boolean onCreateActionMode(ActionModeBase mode, Menu menu);

        public boolean onPrepareActionMode(ActionModeBase mode, Menu menu);

        public boolean onActionItemClicked(ActionModeBase modeBase, MenuItem item);

        public void onDestroyActionMode(ActionModeBase mode);
    }
}
