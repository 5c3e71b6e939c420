package com.solriro.app;

/**
 * Differs from MfsActivity only in the default provider, which is NAGAD.
 */
public class NagadSendMoneyActivity extends MfsActivity {
    @Override
    public final String defaultProvider() {
        return "NAGAD";
    }
}
