/*
 * On a click, whichever button it is, the owning PurchaseActivity is passed to BP.installPlugin;
 * the dialog itself is left alone.
 */
package zhs.betalee.ccCallBlocker.ui.phone;

import android.content.DialogInterface;

import c.b.BP;

// Confirms the download of the payment plugin.
final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final PurchaseActivity activity;

    DownloadConfirmListener(PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BP.installPlugin(activity);
    }
}
