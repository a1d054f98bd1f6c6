/*
 * Lets the user pick a group in one spinner, then loads that group's details asynchronously into a
 * second spinner and tracks the chosen detail item. refresh rebuilds the group list from
 * DebugSettings, and loadDetails fetches one group. applyDetails filters the results and shows
 * them, and selectItem sets selectedItem, which subclasses use to enable their buttons. requestId
 * drops results and listeners that belong to an older load, while loadVersion tells callers
 * whether the selection has changed. On detach the group and detail names are saved, and the next
 * refresh after reattach restores them.
 */
package com.lorradex.vu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorradex.annotation.ClassInfo;
import com.lorradex.item.DebugItem;
import com.lorradex.item.DetailLoader;
import com.lorradex.item.ItemFilter;
import com.lorradex.settings.DebugSettings;
import com.lorradex.settings.DetailCallback;
import com.lorradex.settings.TextStyler;
import com.lorradex.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

@ClassInfo(codes = { 0, 1, 750, 2610 })
public abstract class BaseDebugSettingPage extends BaseToolPage {

    public Spinner groupSpinner;
    public Spinner detailSpinner;
    public TextView messageView;
    public DebugItem selectedItem;
    public String currentGroupKey;
    public String savedDetailName;
    public String pendingGroupKey;
    public String pendingDetailName;
    // Position of selectedItem within detailItems, or -1 after a reset. clearSelection leaves it
    // unchanged.
    public int selectedIndex = -1;
    // The last group spinner width applied to both drop-downs, so onLayout resizes them only when
    // the width changes.
    public int lastWidth;
    // Incremented to invalidate detail loads and listeners that are still pending
    public int requestId;
    // Incremented whenever the selected item changes or is cleared
    public int loadVersion;
    // While true, the group listener ignores selections, so refresh can set the adapter and
    // position without starting a load.
    public boolean suppressSelection;
    // True between attach and detach. Loads, callbacks and listeners do nothing while it is false.
    public boolean attached;
    public List<String> itemNames = new ArrayList<>();
    public List<DebugItem> detailItems = new ArrayList<>();

    public BaseDebugSettingPage(Context context) {
        super(context);
        setOrientation(VERTICAL);
        groupSpinner = new Spinner(context);
        detailSpinner = new Spinner(context);
        messageView = new TextView(context);
        addView(groupSpinner);
        addView(detailSpinner);
        addView(messageView);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!suppressSelection) {
                    // Each pick loads that group. loadDetails skips the pick if that group is
                    // already current.
                    loadDetails(itemNames.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private ArrayAdapter<String> createAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row and each drop-down row is styled through TextStyler before it is
                // returned.
                TextView view = (TextView) super.getView(position, convertView, parent);
                TextStyler.style(view);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                TextStyler.styleDropDown(view);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void refresh() {
        if (groupSpinner == null) {
            return;
        }
        // Names saved on detach take priority over the current ones. They must be read here,
        // before resetDetails clears selectedItem.
        String restoreGroup = pendingGroupKey != null ? pendingGroupKey : currentGroupKey;
        String restoreDetail = pendingDetailName != null ? pendingDetailName : selectedItem != null ? selectedItem.getKey() : savedDetailName;
        // A refresh while detached keeps them for the refresh after reattach.
        if (attached) {
            pendingGroupKey = null;
            pendingDetailName = null;
        }
        itemNames = ItemFilter.filter(DebugSettings.getItems(), DebugSettings.getFilterKey(), isFilterEnabled());
        // Cleared so that the loadDetails call below is not skipped as a repeat of the same group.
        currentGroupKey = null;
        resetDetails();
        // Example: with itemNames ["A","B"], restoring "B" gives index 1 and keeps the saved
        // detail name. Restoring "C" gives -1, so the detail name is dropped and the first group,
        // index 0, is shown.
        int index = restoreGroup == null ? -1 : itemNames.indexOf(restoreGroup);
        savedDetailName = index >= 0 ? restoreDetail : null;
        if (index < 0) {
            index = itemNames.isEmpty() ? -1 : 0;
        }
        // The flag is raised around the adapter and position changes so the listener does not
        // start a second load.
        suppressSelection = true;
        groupSpinner.setAdapter(createAdapter(itemNames));
        if (index >= 0) {
            groupSpinner.setSelection(index, false);
        }
        suppressSelection = false;
        groupSpinner.setEnabled(!itemNames.isEmpty());
        groupSpinner.setAlpha(itemNames.isEmpty() ? 0.5f : 1f);
        if (itemNames.isEmpty()) {
            showMessage(DebugSettings.getEmptyMessage());
            return;
        }
        if (attached) {
            // Only an attached page loads details. A refresh while detached fills the group list
            // only.
            loadDetails(itemNames.get(index));
        }
    }

    private void resetDetails() {
        // Makes any load in flight, and the current detail listener, stale before the detail
        // spinner is emptied.
        requestId++;
        clearSelection();
        selectedIndex = -1;
        detailItems = new ArrayList<>();
        // The listener is removed before the empty adapter is set, so the change reports nothing
        // to it.
        detailSpinner.setOnItemSelectedListener(null);
        detailSpinner.setAdapter(createAdapter(new ArrayList<>()));
        detailSpinner.setEnabled(false);
        detailSpinner.setAlpha(0.5f);
    }

    public void clearSelection() {
        loadVersion++;
        selectedItem = null;
        updateButtons();
    }

    private void loadDetails(String groupName) {
        if (!attached || groupName.equals(currentGroupKey)) {
            return;
        }
        currentGroupKey = groupName;
        resetDetails();
        showMessage("正在加载详情…");
        // Captured after resetDetails has incremented requestId, so it identifies this load alone.
        final int startRequestId = requestId;
        DetailLoader.load(groupName, new DetailCallback() {
            @Override
            public void onLoaded(final ArrayList<DebugItem> items) {
                // Results are handed to TaskExecutor, and applyDetails rechecks that this load is
                // still current before using them.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        applyDetails(groupName, items, startRequestId);
                    }
                });
            }

            @Override
            public void onError() {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The error is shown only if the page is attached and no newer load has
                        // started.
                        if (attached && startRequestId == requestId) {
                            showMessage("详情加载失败，请返回后重试");
                        }
                    }
                });
            }
        });
    }

    private void applyDetails(String groupName, List<DebugItem> items, int startRequestId) {
        if (!attached || startRequestId != requestId) {
            return;
        }
        List<DebugItem> filteredItems = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (DebugItem item : items) {
            // Items from other groups, items without a key, and items rejected by the active
            // filter are skipped.
            if (!matchesFilter(groupName, item)) {
                continue;
            }
            filteredItems.add(item);
            names.add(item.getKey());
        }
        detailItems = filteredItems;
        detailSpinner.setAdapter(createAdapter(names));
        detailSpinner.setEnabled(!names.isEmpty());
        detailSpinner.setAlpha(names.isEmpty() ? 0.5f : 1f);
        // The listener is set after the new adapter and is bound to this load's id, so it goes
        // stale on the next reset.
        listenSelection(startRequestId);
        showFirstDetail(names);
    }

    private boolean matchesFilter(String groupName, DebugItem item) {
        return groupName.equals(item.getName())
                && item.getKey() != null
                && !item.getKey().isEmpty()
                && (!isFilterEnabled() || ItemFilter.matches(item));
    }

    private void listenSelection(final int startRequestId) {
        detailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores reports from an older load, reports while detached, and positions that
                // no longer match the spinner's current selection.
                if (startRequestId != requestId || !attached || position != detailSpinner.getSelectedItemPosition()) {
                    return;
                }
                selectItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (startRequestId != requestId) {
                    return;
                }
                clearSelection();
            }
        });
    }

    private void showFirstDetail(List<String> names) {
        // The saved name is consumed once, so later loads start from the first item.
        String targetDetail = savedDetailName;
        savedDetailName = null;
        if (names.isEmpty()) {
            showMessage("该组没有可用详情");
            return;
        }
        // Example: with names ["x","y"], a target of "y" gives 1, while a target of "z" gives
        // indexOf -1, which Math.max turns into 0.
        int index = targetDetail == null ? 0 : Math.max(0, names.indexOf(targetDetail));
        detailSpinner.setSelection(index, false);
        // Selects directly rather than waiting for the listener. A later report of the same
        // position returns early in selectItem because the item is unchanged.
        selectItem(index);
        showMessage("请选择详情后操作");
    }

    public void selectItem(int position) {
        // A position outside detailItems, such as -1 or one past an emptied list, clears the
        // selection instead.
        if (position < 0 || position >= detailItems.size()) {
            clearSelection();
            return;
        }
        DebugItem item = detailItems.get(position);
        // Reselecting the same instance keeps loadVersion unchanged, so checks made against it by
        // work still running stay valid.
        if (item == selectedItem) {
            return;
        }
        loadVersion++;
        selectedItem = item;
        selectedIndex = position;
        updateButtons();
    }

    // Callers record loadVersion and selectedItem before starting async work, then call this
    // afterwards. It fails after detach, after any change of selection, or after a clear.
    public boolean isCurrentItem(int targetVersion, DebugItem targetItem) {
        return attached && targetVersion == loadVersion && targetItem != null && targetItem == selectedItem;
    }

    public boolean isSameItem(DebugItem item, DebugItem target) {
        // item may be null, but target and its name and key must be non-null, since they are
        // dereferenced directly.
        return item != null && target.getName().equals(item.getName()) && target.getKey().equals(item.getKey());
    }

    public void showMessage(String text) {
        messageView.setText(text);
        // A null or empty text hides the view instead of leaving a blank line.
        messageView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public abstract void updateButtons();

    public abstract boolean isFilterEnabled();

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (groupSpinner != null) {
            int width = groupSpinner.getWidth();
            // A width of 0, seen before measurement, is skipped.
            if (width > 0 && width != lastWidth) {
                lastWidth = width;
                groupSpinner.setDropDownWidth(width);
                detailSpinner.setDropDownWidth(width);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // attached is set before the load, so the refresh it triggers can load details.
        attached = true;
        DebugSettings.load(this::refresh);
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        // The current group and detail are saved for the refresh after reattach. If details were
        // still loading, the unconsumed savedDetailName is kept.
        pendingGroupKey = currentGroupKey;
        pendingDetailName = selectedItem != null ? selectedItem.getKey() : savedDetailName;
        // Both counters are bumped so that pending loads, listeners and isCurrentItem checks all
        // fail.
        requestId++;
        loadVersion++;
        super.onDetachedFromWindow();
    }
}
