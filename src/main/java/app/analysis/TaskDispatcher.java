package app.analysis;

import android.view.View;

import com.solriro.app.ContactUsActivity;

import org.json.JSONObject;

/**
 * Holds two captured values for a kind: the top-up operator picker keeps its choice here, and a
 * support message's long press sets it as the reply target.
 */
public final class TaskDispatcher implements View.OnLongClickListener {
    public final int kind;
    public final Object target, extra;

    public TaskDispatcher(int i10, Object obj, Object obj2) {
        this.kind = i10;
        this.target = obj;
        this.extra = obj2;
    }

    @Override
    public boolean onLongClick(View view) {
        return onContactClick(view);
    }

    public boolean onContactClick(View view) {
        ContactUsActivity contactUsActivity = (ContactUsActivity) this.target;
        JSONObject message = (JSONObject) this.extra;
        // The click is consumed only when there is an active ticket. Otherwise it is left
        // unhandled.
        if (!contactUsActivity.isActiveTicket()) {
            return false;
        }
        contactUsActivity.setReplyTarget(message);
        return true;
    }
}
