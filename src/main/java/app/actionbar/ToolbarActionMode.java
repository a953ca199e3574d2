package app.actionbar;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.RestrictTo;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

import app.actionbar.g_2;

import n.h_2;
import n.o_2;
import n.v_2;

/**
 * Implementation of {@link ActionModeBase} used when hosting an action mode in an
 * {@link ActionBarContextView}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ToolbarActionMode extends ActionModeBase implements h_2.a {

    /**
     * Mode hosted in an ActionBarContextView. Title, subtitle and custom view live in that view,
     * not in this object.
     */
    public Context context;
    public ActionBarContextView contextView;
    public ActionModeCallback callback;
    public h_2 menu;
    public boolean finished;
    /**
     * Held weakly, so getCustomView can return null once the view has been collected.
     */
    public WeakReference<View> customViewRef;
    /**
     * Separate from the inherited titleOptional. It is fixed at construction and is what
     * canTitleBeOptional reports.
     */
    public boolean titleOptional2;

    public ToolbarActionMode(Context context, ActionBarContextView context_view, ActionModeCallback callback,
                             boolean isTitleOptional){
        this.context = context;
        this.contextView = context_view;
        this.callback = callback;
        this.menu = new h_2(context_view.getContext()).Z(1);
        this.menu.X(this);
        this.titleOptional2 = isTitleOptional;
    }

    @Override
    public boolean canTitleBeOptional() {
        return titleOptional2;
    }

    @Override
    public View getCustomView() {
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is created on every call.
        return new g_2(contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public void invalidate() {
        // Only re-runs the prepare callback. b() calls this and then contextView.o().
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public boolean isUiFocusable() {
        return contextView.s();
    }

    @Override
    public void finish() {
        // Guards against repeats: the accessibility event and destroy callback fire at most once,
        // and nothing resets finished.
        if (finished) {
            return;
        }
        finished = true;
        contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        callback.onDestroyActionMode(this);
    }

    @Override
    public void setCustomView(View view) {
        contextView.setCustomView(view);
        // Null clears the reference, so getCustomView returns null.
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        contextView.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int subtitle) {
        setSubtitle(context.getString(subtitle));
    }

    @Override
    public void setTitle(CharSequence title) {
        contextView.setTitle(title);
    }

    @Override
    public void setTitle(int title) {
        setTitle(context.getString(title));
    }

    @Override
    public void setTitleOptional(boolean titleOptional) {
        // Stored in the base field and passed to the view so that both agree.
        super.setTitleOptional(titleOptional);
        contextView.setTitleOptional(titleOptional);
    }

    @Override
    public boolean a(h_2 menu, MenuItem item) {
        return callback.onActionItemClicked(this, item);
    }

    @Override
    public void b(h_2 menu) {
        invalidate();
        contextView.o();
    }

    public boolean onSubMenuSelected(v_2 subMenu) {
        // A submenu with no visible items is reported as handled without opening anything.
        if (!subMenu.hasVisibleItems()) {
            return true;
        }

        new o_2(contextView.getContext(), subMenu).l();
        return true;
    }

    public void onCloseSubMenu(v_2 subMenu) { }

    public void onMenuClosed(h_2 menu, boolean allMenusAreClosing) {

    }
}
