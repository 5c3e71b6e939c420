package com.solriro.app;

/**
 * The bottom-navigation QR entry: the transfer screen opened straight into the scanner (with the
 * My QR tab beside it). It finishes after a completed transfer instead of starting a new one.
 */
public class QrTransferActivity extends TransferActivity {
    @Override
    public final boolean startsInQrMode() {
        return true;
    }
}
