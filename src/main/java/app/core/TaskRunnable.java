/*
 * Runnable whose run method branches on mode. Modes 0 and 1 each fill a new yf from a logger, its
 * event and a config value, attach it to the event, and pass the event to the logger's c.a. The
 * two modes differ in their l5 types and in how the cached language tag list is built. Any other
 * mode, including mode 2 set by the four-argument constructor, updates a popup menu's submenu.
 */
package app.core;

import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Locale;

import app.core.a0_2;
import app.core.ah;
import app.core.g0_2;
import app.core.hc;
import app.core.id;
import app.core.yf;
import app.core.zf;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 pick the logging branches, and any other value picks the
     * menu branch.
     */
    public final int mode;
    public final Object source;
    public final Object payload;
    public final Object option;
    public final Object extra;

    public TaskRunnable(Object source, Object payload, Enum option, String extra, int mode) {
        this.mode = mode;
        this.source = source;
        this.payload = payload;
        this.option = option;
        this.extra = extra;
    }

    /**
     * Stores hoverListener in extra, nextInfo in source, item in payload and menu in option, which
     * is how the menu branch of run reads them back.
     */
    public TaskRunnable(x7.c_2 hoverListener, m.e_2 nextInfo, m.n_2 item, m.l_2 menu) {
        this.mode = 2;
        this.extra = hoverListener;
        this.source = nextInfo;
        this.payload = item;
        this.option = menu;
    }

    @Override
    public final void run() {
        // Loop counter shared by the locale walks in modes 0 and 1; it starts at 0.
        int index = 0;
        switch (mode) {
            case 0:
                {
                    ah logger = (ah) source;
                    i5.f event = (i5.f) payload;
                    hc eventType = (hc) option;
                    String name = (String) extra;
                    t.o1_2 state = (t.o1_2) event.b;
                    state.b = eventType;
                    zf config = (zf) state.a;
                    String configValue;
                    // A missing config, or a null or empty config.d, falls back to "NA".
                    if (config != null && (configValue = config.d) != null && !configValue.isEmpty()) {
                        u4.t_2.f(configValue);
                    } else {
                        configValue = "NA";
                    }
                    yf record = new yf();
                    record.a = logger.a;
                    record.b = logger.b;
                    g0_2 languageTags;
                    // The system language tags are computed once and cached.
                    synchronized (ah.class) {
                        languageTags = ah.k;
                        if (languageTags == null) {
                            // Locales come from the system configuration rather than the app's
                            // resources, and each is added in order as a BCP 47 tag.
                            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
                            t1.d_2 localeList = new t1.d_2(new t1.e_2(locales));
                            a0_2 builder = new a0_2();
                            for (; index < localeList.c(); index++) {
                                Locale locale = localeList.b(index);
                                builder.d(locale.toLanguageTag());
                            }
                            languageTags = builder.f();
                            ah.k = languageTags;
                        }
                    }
                    record.k = languageTags;
                    record.g = Boolean.TRUE;
                    record.d = configValue;
                    record.c = name;
                    // Field e takes logger.f_2.h() when logger.f_2.j() is true and logger.d.a()
                    // otherwise; i is set to 10.
                    record.e = logger.f_2.j() ? (String) logger.f_2.h() : logger.d.a();
                    record.i = 10;
                    record.j = logger.h;
                    event.c = record;
                    logger.c.a(event);
                    return;
                }
            case 1:
                {
                    l5.lg logger = (l5.lg) source;
                    i5.f event = (i5.f) payload;
                    l5.ub eventType = (l5.ub) option;
                    String name = (String) extra;
                    t.o1_2 state = (t.o1_2) event.b;
                    state.b = eventType;
                    l5.lf config = (l5.lf) state.a;
                    String configValue;
                    // Here id.b decides emptiness, and "NA" is used when it returns true or when
                    // config is null.
                    if (config != null && !id.b(configValue = config.d)) {
                        u4.t_2.f(configValue);
                    } else {
                        configValue = "NA";
                    }
                    yf record = new yf();
                    record.a = logger.a;
                    record.b = logger.b;
                    l5.t_2 languageTags;
                    // The system language tags are computed once and cached.
                    synchronized (l5.lg.class) {
                        languageTags = l5.lg.k;
                        if (languageTags == null) {
                            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
                            t1.d_2 localeList = new t1.d_2(new t1.e_2(locales));
                            Object[] tags = new Object[4];
                            int count = 0;
                            while (index < localeList.c()) {
                                Locale locale = localeList.b(index);
                                String tag = locale.toLanguageTag();
                                int newCount = count + 1;
                                int length = tags.length;
                                // Grow the array by about half when it is full.
                                if (length < newCount) {
                                    // Growth is length + length/2 + 1, so the initial 4 slots
                                    // become 7 at the fifth tag. If that is still short, twice the
                                    // highest one bit of count is used. A negative result from
                                    // overflow is capped at Integer.MAX_VALUE.
                                    int newLength = length + (length >> 1) + 1;
                                    if (newLength < newCount) {
                                        int highestOneBit = Integer.highestOneBit(count);
                                        newLength = highestOneBit + highestOneBit;
                                    }
                                    if (newLength < 0) {
                                        newLength = Integer.MAX_VALUE;
                                    }
                                    tags = Arrays.copyOf(tags, newLength);
                                }
                                tags[count] = tag;
                                index++;
                                count = newCount;
                            }
                            // Only the first count entries are filled, and l5.o_2.h receives the
                            // array together with that count.
                            languageTags = l5.o_2.h(tags, count);
                            l5.lg.k = languageTags;
                        }
                    }
                    record.k = languageTags;
                    record.g = Boolean.TRUE;
                    record.d = configValue;
                    record.c = name;
                    record.e = logger.f_2.j() ? (String) logger.f_2.h() : logger.d.a();
                    record.i = 10;
                    record.j = logger.h;
                    event.c = record;
                    logger.c.a(event);
                    return;
                }
            default:
                {
                    // Here extra, source, payload and option hold the hover listener, next info,
                    // item and menu set by the four-argument constructor.
                    m.f popup = (m.f) ((x7.c_2) extra).U;
                    m.n_2 item = (m.n_2) payload;
                    m.e_2 nextInfo = (m.e_2) source;
                    // Close the previously open submenu without its close animation.
                    if (nextInfo != null) {
                        // s0 is true only while the previous submenu is being closed, and is reset
                        // right after.
                        popup.s0 = true;
                        nextInfo.b.c(false);
                        popup.s0 = false;
                    }
                    // Only an enabled item that has a submenu is passed on to the menu's q method.
                    if (item.isEnabled() && item.hasSubMenu()) {
                        ((m.l_2) option).q(item, null, 4);
                    }
                    return;
                }
        }
    }
}
