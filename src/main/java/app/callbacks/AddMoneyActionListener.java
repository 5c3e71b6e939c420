/*
 * Routes clicks on the add-money screen to one of five actions picked by the index given at
 * construction: close the screen, open the notification center, launch the receipt picker, submit
 * the form, or open the contact screen. Both navigation cases set a flag on the activity and post
 * an AddMoneyTask 700 ms later, each with its own task index.
 */
package app.callbacks;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.NotificationCenterActivity;

public final class AddMoneyActionListener implements android.view.View.OnClickListener {
	public final int index;
	public final AddMoneyActivity activity;

	public AddMoneyActionListener(AddMoneyActivity activity, int index) {
		this.index = index;
		this.activity = activity;
	}

	@Override
	public final void onClick(android.view.View view) {
		switch (index) {
			case 0:
				activity.finish();
				break;
			case 1:
				// While receiptPickerOpen stays true, further taps do nothing, so the notification
				// center is opened once per cleared flag.
				if (!activity.receiptPickerOpen) {
					activity.receiptPickerOpen = true;
					activity.startActivity(new android.content.Intent(activity, NotificationCenterActivity.class));
					activity.getWindow().getDecorView().postDelayed(new AddMoneyTask(activity, 1), 700L);
				}
				break;
			case 2:
				// The picker accepts JPEG, PNG and WebP images and PDF documents.
				activity.receiptPicker.launch(new String[]{"image/jpeg", "image/png", "image/webp", "application/pdf"});
				break;
			case 3:
				activity.submitAddMoney();
				break;
			default:
				// Any index other than 0 to 3 lands here and opens the contact screen, guarded by
				// settingsLoaded in the same way.
				if (!activity.settingsLoaded) {
					activity.settingsLoaded = true;
					activity.startActivity(new android.content.Intent(activity, ContactUsActivity.class));
					activity.getWindow().getDecorView().postDelayed(new AddMoneyTask(activity, 0), 700L);
				}
				break;
		}
	}
}
