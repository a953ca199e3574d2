/*
 * Runs an action mode inside an ActionBarContextView: title, subtitle, title-optional and custom
 * view calls are forwarded to that view, while a MenuBuilder made on the view's context holds the
 * mode's actions. The mode registers as the menu's callback, so selected items go to the
 * ActionModeCallback's onActionItemClicked, and a menu-mode change re-runs onPrepareActionMode and
 * then opens the overflow menu. finish() acts only once: it sends an accessibility event and then
 * calls onDestroyActionMode.
 */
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

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.SubMenuBuilder;

/**
 * Implementation of {@link ActionModeBase} used when hosting an action mode in an
 * {@link ActionBarContextView}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ToolbarActionMode extends ActionModeBase implements MenuBuilder.Callback {

    public Context context;
    public ActionBarContextView contextView;
    public ActionModeCallback callback;
    public MenuBuilder menu;
    public boolean finished;
    public WeakReference<View> customViewRef;
    public boolean titleOptional2;

    public ToolbarActionMode(Context context, ActionBarContextView context_view, ActionModeCallback callback,
                             boolean isTitleOptional){
        this.context = context;
        this.contextView = context_view;
        this.callback = callback;
        this.menu = new MenuBuilder(context_view.getContext()).setDefaultShowAsAction(1);
        this.menu.setCallback(this);
        // Kept apart from the inherited titleOptional; set only here and read by
        // canTitleBeOptional.
        this.titleOptional2 = isTitleOptional;
    }

    @Override
    public boolean canTitleBeOptional() {
        return titleOptional2;
    }

    @Override
    public View getCustomView() {
        // Null when no view was set, when it was cleared, or once the view has been garbage
        // collected.
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A fresh inflater on each call, bound to the view's context.
        return new SupportMenuInflater(contextView.getContext());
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
        // Only re-runs the prepare callback. onMenuModeChange() calls this and then contextView.showOverflowMenu().
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public boolean isUiFocusable() {
        // Reports the view's title-optional state instead of the base class's fixed false.
        return contextView.isTitleOptional();
    }

    @Override
    public void finish() {
        // Repeat calls return here, so onDestroyActionMode runs at most once per mode.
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
        // Only a weak reference is kept, so this mode alone does not keep the view alive; passing
        // null clears it.
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        contextView.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int subtitle) {
        // Resource ids resolve through the constructor's context, not the view's.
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
        super.setTitleOptional(titleOptional);
        // Sets the inherited flag and the view's flag together.
        contextView.setTitleOptional(titleOptional);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return callback.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        invalidate();
        contextView.showOverflowMenu();
    }

    public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        // A submenu with no visible items is consumed without a popup; either way true is
        // returned.
        if (!subMenu.hasVisibleItems()) {
            return true;
        }

        new MenuPopupHelper(contextView.getContext(), subMenu).show();
        return true;
    }

    /**
     * No action is taken when a submenu or the menu closes.
     */
    public void onCloseSubMenu(SubMenuBuilder subMenu) { }

    public void onMenuClosed(MenuBuilder menu, boolean allMenusAreClosing) {

    }
}
