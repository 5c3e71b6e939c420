/*
 * Click handler for the tools screen: index 0 opens url with a VIEW intent, and any other index
 * switches to the tab named by url.
 */
package app.callbacks;

import com.solriro.app.ToolsActivity;

public final class ToolsClickListener implements android.view.View.OnClickListener {
	public final int index;
	public final ToolsActivity activity;
	public final String url;

	public ToolsClickListener(ToolsActivity activity, String url, int index) {
		this.index = index;
		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onClick(android.view.View view) {
		switch (index) {
			case 0:
				try {
					activity.startActivity(new android.content.Intent("android.intent.action.VIEW", android.net.Uri.parse(url)));
				} catch (android.content.ActivityNotFoundException e) {
					android.widget.Toast.makeText(activity, "No app found to play this video.", android.widget.Toast.LENGTH_LONG).show();
				}
				return;
			default:
				activity.selectTab(url);
				return;
		}
	}
}
