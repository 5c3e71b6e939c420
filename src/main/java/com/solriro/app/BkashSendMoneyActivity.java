/*
 * Specializes MfsActivity only by returning a fixed default provider code.
 */
package com.solriro.app;

public class BkashSendMoneyActivity extends MfsActivity {
    @Override
    public final String defaultProvider() {
        return "BKASH";
    }
}
