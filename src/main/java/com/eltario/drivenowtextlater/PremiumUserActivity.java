/*
 * Abstract base activity that runs a subscription check and publishes the result in the static
 * premium_user flag, which MainService's own checker also writes. onCreate builds the checker,
 * whose callback sets the flag, always calls the subclass's processContinue, and on a negative
 * result shows either a buy prompt or an error alert. Purchase results return through
 * onActivityResult, which hands them to the checker first.
 */
package com.eltario.drivenowtextlater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.util.SubscriptionChecker;

public abstract class PremiumUserActivity extends Activity {

    SubscriptionChecker subChecker;
    private final String TAG = "PremiumUserActivity";

    public static final String TRIAL_TAG="TrialVersion";
    public static boolean premium_user = false;
    public boolean trial_user=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // start subscription checker
        init();
    }

    private void init()
    {
        subChecker=new SubscriptionChecker(PremiumUserActivity.this, new LicenseCallBack() {
            @Override
            public void handleLicenseCheckRes(boolean result, String err) {
                if (result) { // purchased or currently subscribed
                    premium_user = true;
                    processContinue();

                }
                else { // if not subscribed, show purchase option
                    premium_user = false;

                    // processContinue runs before any dialog, so the subclass carries on with
                    // premium_user false while the prompt shows over it.
                    processContinue();
                    // A null err means the check finished without finding a subscription, so the
                    // buy prompt is shown; otherwise the error text is shown.
                    if (err == null) {
                        alert_BuyPro();
                    }
                    else
                        alert(err, true);
                }
            }
        });
    }

    public abstract void processContinue();

    protected void checkForProLicense()
    {
        // Sets premium_user from the boolean doCheck returns, separately from the value the
        // callback writes.
        if( subChecker.doCheck())
            premium_user=true;
        else
            premium_user=false;
    }

    // show an error alert dialog
    public void alert(final String message, boolean addContact)
    {
        Log.e(TAG, message);
        AlertDialog.Builder bld = new AlertDialog.Builder(PremiumUserActivity.this);
        bld.setMessage(message);

        // addContact only decides whether OK gets an explicit dismissing listener or none; both
        // buttons read OK.
        if (addContact) {
            bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which ) {
                    if (!isFinishing())
                        dialog.dismiss();
                }
            });
        }
        else
            bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        // Dialogs are neither shown nor dismissed once the activity is finishing.
        if(!isFinishing())
            bld.create().show();
    }

    public void alert_BuyPro()
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(PremiumUserActivity.this);
        // Not cancelable, so the user has to choose Upgrade or No.
        bld.setCancelable(false);
        bld.setMessage(R.string.buy_pro);
        bld.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( !isFinishing() )
                    dialog.dismiss();
                // upgradeNow is called even when the activity is finishing and the dialog was left
                // open.
                subChecker.upgradeNow();
            }
        });
        bld.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( !isFinishing() )
                    dialog.dismiss();
            }
        });
        Log.d(TAG, "Showing alert_sub dialog" );
        if(!isFinishing())
            bld.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When the checker returns false for a result, the default Activity handling runs instead.
        if ( !subChecker.onActivityResult(requestCode, resultCode, data) ) {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }



}
