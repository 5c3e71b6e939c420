/*
 * Builds one shared default configuration once, in a static initializer: five keyed values,
 * including a filter object and a boolean flag, are put into a builder's options, which are then
 * wrapped into DEFAULT_CONFIG.
 */
package app.analysis;

import g0.u2_2;

public final class AnalysisDefaults {

    /** Default configuration. */
    public static final g0.t1_2 DEFAULT_CONFIG;

    static {

        final s0.b_2 analysisFilter =
                new s0.b_2(s0.a_2.a, s0.c_2.c);


        SaveFavoriteTask builder =
                new SaveFavoriteTask(1);

        builder.options.q(u2_2.x, 2);

        builder.options.q(g0.d1_2.j, 0);


        builder.options.q(g0.d1_2.r, analysisFilter);

        builder.options.q(u2_2.C, Boolean.TRUE);

        builder.options.q(g0.c1_2.i, TargetSetting.DEFAULT);



        // Construct the config from the collected options.
        DEFAULT_CONFIG = new g0.t1_2(g0.s1.f(builder.options));
    }
}
