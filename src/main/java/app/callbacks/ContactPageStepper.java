/*
 * Moves a screenshot viewer on the contact screen one page back or forward. The current index
 * lives in element 0 of the given array, so each change is visible to every holder of that array,
 * and the new page is drawn through showScreenshotAt.
 */
package app.callbacks;

import android.widget.ImageView;
import android.widget.TextView;

import com.solriro.app.ContactUsActivity;

import java.util.ArrayList;


public final class ContactPageStepper implements Runnable
{
    public final ContactUsActivity activity;

    public final int[] indexHolder;

    public final ArrayList items;

    public final ImageView imageView;

    public final TextView textView;

    // 0 steps back, anything else steps forward
    public final int kind;

    public ContactPageStepper(final ContactUsActivity activity,
                              final int[] indexHolder,
                              final ArrayList items,
                              final ImageView imageView,
                              final TextView textView,
                              final int kind)
    {
        this.kind = kind;
        this.activity = activity;
        this.indexHolder = indexHolder;
        this.items = items;
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    public void run()
    {
        final int mode = kind;

        TextView label = textView;

        ImageView image = imageView;

        java.util.ArrayList pages = items;

        int[] position = indexHolder;

        com.solriro.app.ContactUsActivity screen = activity;

        switch(mode)
        {
            case 0:
            {

                int index = position[0];

                // Stepping back at index 0 does nothing, so the index never drops below 0.
                if(index > 0) {
                    index--;
                    position[0] = index;
                    screen.showScreenshotAt(pages, index, image, label);
                }

                return;
            }

            default:
            {

                // Stepping forward stops at the last page: with 3 pages index 2 stays 2, and with
                // an empty list nothing moves because 0 < -1 is false.
                if(position[0] < pages.size() - 1) {
                    final int nextIndex = ++position[0];
                    screen.showScreenshotAt(pages, nextIndex, image, label);
                }

                return ;
            }
        }
    }
}
