/*
 * Intro screen that picks a layout by App's b2b flag, initializes FlexScreen and the local
 * WildCardConstructor project, then after 300 ms checks the location and Bluetooth permissions. If
 * all three are granted it opens MainActivity and finishes. Otherwise it shows a yes/no dialog;
 * yes starts a DevilPermission request whose system result comes back through
 * onRequestPermissionsResult, and success opens MainActivity. A no, or a failed request, finishes
 * the activity without opening MainActivity.
 */
package kr.co.ralnodor.template;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.template.core.App;
import kr.co.ralnodor.template.core.Config;

public class FirstActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // App.getInstance needs App.init to have stored a Context before this activity is created,
        // since the singleton reads the package name on first use.
        if(App.getInstance().isB2b())
            setContentView(R.layout.activity_first);
        else
            setContentView(R.layout.activity_first_b2c);
        FlexScreen.init(this);
        WildCardConstructor.getInstance(Config.PROJECT_ID).initWithLocal(this, Config.PROJECT_ID);
        closeIntro();
    }

    void closeIntro() {
        // Both layouts must contain a view with id "view"; the runnable is posted to it and runs
        // on the main thread after 300 ms.
        findViewById(R.id.view).postDelayed(new Runnable() {
            @Override
            public void run() {
                next();
            }
        },300);
    }

    /**
     * The same listener receives both buttons, so callers tell them apart by which. Dismissing
     * with back or an outside touch fires neither button, so the listener is not called.
     */
    public void confirm(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton("YES", listener)
                .setNegativeButton("NO", listener)
                .setCancelable(true)
                .create()
                .show();
    }

    void next() {
        String permissions[] = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH};

        boolean allGranted = true;
        // The bound of 3 matches the array length; a single ungranted permission is enough to take
        // the dialog path.
        for (int i = 0; i < 3; i++) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this, permissions[i]);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if(allGranted) {
            // As on the grant path after the dialog, the intro is closed behind MainActivity.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // With NO the listener only finishes the activity; YES leads to the permission request
            // below.
            confirm("메디밴드 블루투스는 의료기기와 블루투스 연결되어, 앱이 사용 중 혹은 백그라운드에서 의료기기 상태와 위치 데이터를 수집합니다. 이를 위해 위치(location) 권한을 허용해주십시오",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        // The same three permissions are requested again; the boolean passed to
                        // onComplete decides between opening MainActivity and only finishing.
                        DevilPermission.getInstance().request(FirstActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH}, new DevilPermission.PermissionCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if(success) {
                                    Intent intent = new Intent(FirstActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {

                                    finish();

                                }
                            }
                        });
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with the current JevilInstance on every resume, so it is the one
        // set while the intro is visible.
        JevilInstance.getCurrentInstance().setActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system's permission result to DevilPermission, which issued the request in
        // next and calls back onComplete there.
        DevilPermission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
