package com.norbelor.ezygas.RennetixWallet;

import android.app.Activity;

/**
 * Named by DigitalPayment's wallet branch, which never runs (walletFlag never becomes 2); written only so
 * the build has it.
 */
public class WalletActivity extends Activity {
}
