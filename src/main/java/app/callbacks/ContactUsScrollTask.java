/*
 * Runnable that, when run, scrolls the activity's bodyScroll to vertical offset scrollY with
 * horizontal offset 0. Mode selects a branch, and every mode performs this same scroll.
 */
package app.callbacks;

import com.solriro.app.ContactUsActivity;

public final class ContactUsScrollTask implements Runnable {
   public final int mode;
   public final ContactUsActivity activity;
   public final int scrollY;

   public ContactUsScrollTask(ContactUsActivity activity, int scrollY, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.scrollY = scrollY;
   }

   @Override
   public final void run() {
      switch (mode) {
         case 0:
            activity.bodyScroll.scrollTo(0, scrollY);
            return;
         default:
            activity.bodyScroll.scrollTo(0, scrollY);
      }
   }
}
