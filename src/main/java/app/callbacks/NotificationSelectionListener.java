/*
 * Handles the notification screen's toolbar clicks, with actionId choosing the action. The actions
 * are closing, toggling selection mode, selecting or clearing all, asking to delete and deleting,
 * and by default calling fetchPage(true, false). The selection lives in the activity's selectedIds
 * and is matched against the notificationId of each entry in items. Deletion takes two steps: case
 * 3 shows a confirmation dialog whose buttons carry NotificationDeleteClickListener with codes 0
 * and 1, and case 4 sends the selected ids to a NotificationActionTask on the activity's executor.
 * Cases 3 and 4 ignore clicks while forceFilter is true or pageMode is 3.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.NotificationCenterActivity;

import app.core.DialogUi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationSelectionListener implements View.OnClickListener {
public final NotificationCenterActivity activity;
public final int actionId;

public NotificationSelectionListener(NotificationCenterActivity activity, int actionId) {
this.actionId = actionId;
this.activity = activity;
}

@Override
public final void onClick(View view) {
int i = this.actionId;
NotificationCenterActivity notificationCenterActivity = this.activity;
switch (i) {
case 0: {
    LinkedHashMap cache = NotificationCenterActivity.imageCache;
    notificationCenterActivity.finish();
    return;
}
case 1:
    notificationCenterActivity.setSelectionMode(!notificationCenterActivity.selectionMode);
    return;
case 2:
    HashSet<String> selected = notificationCenterActivity.selectedIds;
    ArrayList<NotificationItem> items = notificationCenterActivity.items;
    // Acts only in selection mode with at least one item. E.g. items A and B with only A selected
    // become both selected, and a second click with both selected clears the set.
    if (notificationCenterActivity.selectionMode && !items.isEmpty()) {
boolean hasUnselected = false;
for (NotificationItem item : items) {
    if (!selected.contains(item.notificationId)) {
hasUnselected = true;
    }
}
// Select all when anything is unselected, otherwise clear the selection
if (hasUnselected) {
    for (NotificationItem item : items) {
selected.add(item.notificationId);
    }
} else {
    selected.clear();
}
notificationCenterActivity.renderList();
notificationCenterActivity.updateActionBar();
return;
    }
    return;
case 3:
    final HashSet<String> selectedForDelete = notificationCenterActivity.selectedIds;
    if (!selectedForDelete.isEmpty()) {
if (selectedForDelete.isEmpty()) {
    DialogUi.showErrorDialog(notificationCenterActivity, "Select notifications first.");
    return;
} else if (notificationCenterActivity.pageMode == 3 || notificationCenterActivity.forceFilter) {
    return;
} else {
    // Sets pageMode to 2 before the dialog opens; dismissal is handed to DialogDismissAction with
    // code 1.
    notificationCenterActivity.pageMode = 2;
    final Dialog dialog = new Dialog(notificationCenterActivity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout linearLayout = new LinearLayout(notificationCenterActivity);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    linearLayout.setPadding(notificationCenterActivity.dp(20), notificationCenterActivity.dp(20), notificationCenterActivity.dp(20), notificationCenterActivity.dp(18));
    linearLayout.setBackground(notificationCenterActivity.gradientBackground(Color.parseColor("#FA0B244A"), Color.parseColor("#8032E686"), notificationCenterActivity.dp(24)));
    TextView mkText = notificationCenterActivity.createText(18, -1, "Delete selected notifications?", true);
    mkText.setGravity(Gravity.CENTER);
    TextView text = notificationCenterActivity.createText(14, Color.parseColor("#C8D6EC"), "Only selected notification rows will be deleted.", false);
    text.setGravity(Gravity.CENTER);
    text.setLineSpacing(notificationCenterActivity.dp(3), 1.0f);
    linearLayout.addView(mkText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams mkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mkParams.setMargins(0, notificationCenterActivity.dp(10), 0, notificationCenterActivity.dp(18));
    linearLayout.addView(text, mkParams);
    LinearLayout actions = new LinearLayout(notificationCenterActivity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    TextView btnCancel = notificationCenterActivity.createButton("Cancel");
    notificationCenterActivity.styleActionButton(btnCancel, true, false);
    btnCancel.setOnClickListener(new NotificationDeleteClickListener(notificationCenterActivity, dialog, 0));
    TextView btnDelete = notificationCenterActivity.createButton("Delete");
    notificationCenterActivity.styleActionButton(btnDelete, true, true);
    btnDelete.setOnClickListener(new NotificationDeleteClickListener(notificationCenterActivity, dialog, 1));
    // Both buttons get equal weight in the row and a 42 dp height, with 8 dp margins on their
    // facing sides giving a 16 dp gap.
    LinearLayout.LayoutParams coLParams = new LinearLayout.LayoutParams(0, notificationCenterActivity.dp(42), 1.0f);
    coLParams.setMargins(0, 0, notificationCenterActivity.dp(8), 0);
    actions.addView(btnCancel, coLParams);
    LinearLayout.LayoutParams cdLParams = new LinearLayout.LayoutParams(0, notificationCenterActivity.dp(42), 1.0f);
    cdLParams.setMargins(notificationCenterActivity.dp(8), 0, 0, 0);
    actions.addView(btnDelete, cdLParams);
    linearLayout.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    FrameLayout root = new FrameLayout(notificationCenterActivity);
    root.setBackgroundColor(Color.parseColor("#D607172F"));
    root.setPadding(notificationCenterActivity.dp(28), 0, notificationCenterActivity.dp(28), 0);
    root.addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    dialog.setContentView(root);
    dialog.setOnDismissListener(new DialogDismissAction(1, notificationCenterActivity));
    dialog.show();
    // The window is adjusted after show, and only if it exists. A transparent background and
    // full-screen size let the dimmed frame cover the screen with the card centred in it.
    Window window = dialog.getWindow();
    if (window != null) {
window.setBackgroundDrawable(new ColorDrawable(0));
window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
}
return;
case 4:
    HashSet<String> currentSelection = notificationCenterActivity.selectedIds;
    if (!currentSelection.isEmpty()) {
if (currentSelection.isEmpty()) {
    DialogUi.showErrorDialog(notificationCenterActivity, "Select notifications first.");
    return;
} else if (notificationCenterActivity.forceFilter || notificationCenterActivity.pageMode == 3) {
    return;
} else {
    // Copies the selection so the task keeps the ids chosen at click time even if selectedIds
    // changes afterwards.
    HashSet<String> idsToDelete = new HashSet<>(currentSelection);
    JSONArray array = new JSONArray();
    int countMark = 0;
    // Only selected ids that still match an item are sent, and countMark counts the unread ones
    // among them. E.g. three selected items, two of them unread, give three ids and countMark 2.
    for (NotificationItem item : new ArrayList<>(notificationCenterActivity.items)) {
if (idsToDelete.contains(item.notificationId)) {
    array.put(item.notificationId);
    if (!item.read) {
countMark++;
    }
}
    }
    JSONObject body = new JSONObject();
    try {
// The body has the form {"notification_ids": [...]}. If the put fails, the body stays empty and
// the task is still started.
body.put("notification_ids", array);
    } catch (Exception unused) {
    }
    // Set before the task starts, so further delete clicks are ignored by the checks above.
    notificationCenterActivity.forceFilter = true;
    notificationCenterActivity.updateActionBar();
    notificationCenterActivity.executor.execute(new NotificationActionTask(notificationCenterActivity, body, idsToDelete, countMark, 0));
}
}
return;
default: {
    LinkedHashMap cache = NotificationCenterActivity.imageCache;
    notificationCenterActivity.fetchPage(true, false);
    return;
}
}
}
}
