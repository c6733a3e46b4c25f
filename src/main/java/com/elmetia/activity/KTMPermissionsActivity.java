/*
 * Asks for one runtime permission named in its Intent and reports the answer through
 * NotificationCenter. On API 23 and up, onCreate reads the permission and request code and calls
 * requestPermissions. onRequestPermissionsResult posts "kt.permission.grant.finish" with the code
 * in arg1, 1 for granted or 0 in arg2, and the permission in obj, then finishes and removes the
 * task.
 */
package com.elmetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;

public class KTMPermissionsActivity extends Activity {
    public static final String EXTRA_PERMISSION = "permission";
    public static final String EXTRA_REQUESTCODE = "requestCode";


    /**
     * Request code from the Intent, -1 when the extra is missing. A result carrying a different
     * code posts nothing.
     */
    private int mRequestCode;
    private String mPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = getIntent();
            if (intent != null) {
                mRequestCode = intent.getIntExtra(EXTRA_REQUESTCODE, -1);
                mPermission = intent.getStringExtra(EXTRA_PERMISSION);
                requestPermissions(new String[]{mPermission}, mRequestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= 23) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == mRequestCode) {
                // An empty grantResults array counts as denied. Only the first entry is read,
                // because a single permission was requested.
                int result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 0;
                NotificationEvent permissionEvent = new NotificationEvent("kt.permission.grant.finish");
                permissionEvent.arg1 = mRequestCode;
                permissionEvent.arg2 = result != 0 ? 1 : 0;
                permissionEvent.obj = mPermission;
                NotificationCenter.postNotification(permissionEvent);
            }
            // Runs whether or not the request code matched.
            finishAndRemoveTask();
        }
    }
}
