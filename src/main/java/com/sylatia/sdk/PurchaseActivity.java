/*
 * Hosts the purchase dialog in an activity of its own. onCreate rebuilds the dialog's arguments
 * from the intent extras and finishes the activity once the dialog is dismissed, so no empty
 * activity stays behind.
 */
package com.sylatia.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sylatia.sdk.presentation.PurchaseDialog;

/**
 * Started by Sylatia.showPurchaseDialog: shows PurchaseDialog with the extras it was given, and
 * finishes when the dialog is dismissed.
 */
public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PurchaseDialog dialog = new PurchaseDialog(this, intent.getStringExtra("sylatia.appName"),
                intent.getStringExtra("sylatia.packageId"), intent.getStringExtra("sylatia.sdkKey"),
                Sylatia.ThemeColor.values()[intent.getIntExtra("sylatia.themeColor", 0)]);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
