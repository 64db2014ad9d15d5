/*
 * The popup video player's home screen. On creation it starts the animated LauncherScreen over
 * itself and wires three buttons: open the gallery full-screen, open it in popup mode, or open the
 * purchase screen. It also checks the storage and phone-state permissions. Permission handling
 * cycles through onRequestPermissionsResult, showPermissionDialog and onActivityResult. A denial
 * with no rationale sets the shared PopupState flag and offers the app's settings page, and the
 * dialog comes back on return while either permission is still missing. The static denied flags
 * carry rationale-type denials to finishIfPermissionsMissing, which closes the screen.
 */
package big.joker.videoplayer.popupVideoModule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.Gallary.config.LibrarySettings;
import big.joker.videoplayer.R;
import big.joker.videoplayer.setting.AppSettings;
import big.joker.videoplayer.setting.CheckRecentRun;

import java.util.HashMap;

@SuppressLint("WrongConstant")
public class FirstScreenActivity extends AppCompatActivity {
    /**
     * Request code for the draw-over-other-apps settings screen; onActivityResult matches it to
     * open the popup gallery once drawing is allowed.
     */
    private int overlayRequestCode = 101;
    /**
     * Request code for the app details page opened by OpenSettingsListener; coming back with it
     * re-checks both permissions.
     */
    private int settingsRequestCode = 202;
    /**
     * Static and assigned in onCreate, then read again in onDestroy, so onDestroy depends on
     * onCreate having run.
     */
    public static AppSettings appSettings;
    /**
     * Request code for the two-permission request; onRequestPermissionsResult reads grantResults
     * in the order of that request, index 0 storage and index 1 phone state.
     */
    private int permissionReqCode = 21;
    /**
     * Set when a permission is denied but can still be asked for again; finishIfPermissionsMissing
     * reads and clears both flags.
     */
    public static boolean storageDenied = false;
    public static boolean phoneStateDenied = false;
    LibrarySettings librarySettings;
    /**
     * Process-wide singleton; once set by a denial with no rationale, later launches show the
     * settings dialog instead of the system request.
     */
    PopupState popupState;
    /**
     * Registered in onCreate, unregistered and set to null in onDestroy.
     */
    HomeKeyMonitor homeKeyMonitor;

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both permissions go in one system request; the array order fixes the grantResults indexes
     * used in onRequestPermissionsResult.
     */
    private void requestRequiredPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                permissionReqCode);
    }

    /**
     * Handles the dialog's "Cancel" button: it closes the dialog and finishes this screen, so the
     * app does not go on without the permissions.
     */
    class CancelListener implements DialogInterface.OnClickListener {
        final FirstScreenActivity activity;

        CancelListener(FirstScreenActivity firstScreenActivity) {
            this.activity = firstScreenActivity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
            this.activity.finish();
        }
    }

    /**
     * Opens this app's details page in system settings for a result, so onActivityResult can check
     * the permissions again when the user returns.
     */
    class OpenSettingsListener implements DialogInterface.OnClickListener {
        final FirstScreenActivity activity;

        OpenSettingsListener(FirstScreenActivity firstScreenActivity) {
            this.activity = firstScreenActivity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
            this.activity.startActivityForResult(
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
                            "package", this.activity.getPackageName(), null)),
                    this.activity.settingsRequestCode);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so one of the two buttons must be
     * chosen. "Cancel" sits on the positive slot and "Open Settings" on the negative one. The
     * activity argument only supplies the theme; both listeners act on this screen.
     */
    public void showPermissionDialog(AppCompatActivity activity, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle));
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton("Cancel", new CancelListener(this));
        builder.setNegativeButton("Open Settings", new OpenSettingsListener(this));
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the overlay screen: if drawing over other apps is now allowed the popup
        // gallery opens, otherwise only a toast is shown.
        if (requestCode == overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                openGallery("popumode");
            } else {
                Toast.makeText(this, "Popup mode cannot be used without this Permission", Toast.LENGTH_SHORT)
                        .show();
            }
        }
        if (requestCode == settingsRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is still missing after the settings page, the dialog is shown
            // again; this repeats until both are granted or the user presses Cancel.
            if (!hasPhoneStatePermission() || !hasStoragePermission()) {
                showPermissionDialog(this, "Allow Permission", getString(R.string.permission_dialog_message));
            }
        }
        // Only an OK result for request code 3 closes this screen.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode != 3) {
            return;
        }
        finish();
    }

    // "fullscreen" opens videos in the full-screen player, "popumode" in the popups.
    private void openGallery(String mode) {
        Intent galleryIntent = new Intent(this, GalleryActivityNew.class);
        // Both extras come from the LibrarySettings singleton loaded in onCreate, so openGallery
        // must not run before onCreate.
        galleryIntent.putExtra("flag", this.librarySettings.getSingleValue());
        galleryIntent.putExtra("inputType", this.librarySettings.getVideoValue());
        galleryIntent.putExtra("fullscreenmode", mode);
        startActivity(galleryIntent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.popupState = PopupState.getInstance();
        this.librarySettings = LibrarySettings.getInstance(this);
        setContentView(R.layout.first_screen);
        // LauncherScreen runs on top of this screen and finishes itself after its animation,
        // uncovering the buttons.
        startActivity(new Intent(this, LauncherScreen.class));
        findViewById(R.id.btnFullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery("fullscreen");
            }
        });
        // Where drawing over other apps is not allowed yet, onActivityResult opens the gallery.
        findViewById(R.id.btnPopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(FirstScreenActivity.this)) {
                    openGallery("popumode");
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), overlayRequestCode);
                }
            }
        });
        findViewById(R.id.btnRemoveAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FirstScreenActivity.this, InAppActivity.class));
            }
        });
        appSettings = AppSettings.getInstance(this);
        // The lockscreen flag is cleared on every launch of this screen.
        if (appSettings.isLockscreenActivity()) {
            appSettings.setLockscreenActivity(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is missing, a PopupState flag left by an earlier denial with no
            // rationale skips the system request and shows the settings dialog directly.
            if (!hasPhoneStatePermission() || !hasStoragePermission()) {
                if (popupState.isEnabled()) {
                    showPermissionDialog(this, "Allow Permission", getString(R.string.permission_dialog_message));
                } else {
                    requestRequiredPermissions();
                }
            }
        }
        // The enabled flag stays off and the day count restarts at zero while this screen exists;
        // onDestroy sets the flag back on.
        appSettings.setEnabled(false);
        appSettings.setDayCount(0);
        // setListener must come before register, because it creates the receiver and register does
        // nothing while none exists.
        this.homeKeyMonitor = new HomeKeyMonitor(this);
        this.homeKeyMonitor.setListener(new PopupNoOpListener(this));
        this.homeKeyMonitor.register();
    }

    @Override
    protected void onDestroy() {
        if (this.homeKeyMonitor != null) {
            this.homeKeyMonitor.unregister();
            this.homeKeyMonitor = null;
        }
        // Leaving the app turns the weekly reminder's count on; CheckRecentRun arms its alarm.
        appSettings.setEnabled(true);
        startService(new Intent(this, CheckRecentRun.class));
        super.onDestroy();
    }

    /**
     * Handles three request codes. Code 21 has no return, so after its branch it also reaches the
     * super call at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.permissionReqCode) {
            // An empty result means the request was interrupted. If a
            // rationale would be shown, the user can still be asked, so only the flag is set.
            // Otherwise the denial is permanent, and the user is sent to settings.
            boolean sentToSettings = false;
            // Example: storage denied with no rationale and phone state granted; this check sets
            // the PopupState flag and sentToSettings, the next check passes, and the settings
            // dialog is shown.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    storageDenied = true;
                } else {
                    this.popupState.setEnabled(true);
                    sentToSettings = true;
                }
            }
            if (grantResults.length <= 0 || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    phoneStateDenied = true;
                } else {
                    this.popupState.setEnabled(true);
                    sentToSettings = true;
                }
            }
            // Called after both checks, so one dialog or one toast covers every denial. The
            // settings page can grant both, so the screen stays under the dialog.
            if (sentToSettings) {
                // The soft flags are cleared because the settings dialog now covers every denial
                // from this result.
                storageDenied = false;
                phoneStateDenied = false;
                showPermissionDialog(this, "Allow Permission", getString(R.string.permission_dialog_message));
            } else {
                // With no permanent denial, any rationale-type denial closes the screen with a
                // toast; a full grant changes nothing.
                finishIfPermissionsMissing();
            }
        }
        // Every permission missing from the result defaults to granted, so only those actually
        // denied block. The screen finishes only on M and later.
        if (requestCode == 124) {
            // Example: if only CAMERA came back, granted, both storage entries keep their granted
            // defaults and the check passes.
            HashMap<String, Integer> results = new HashMap<>();
            results.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            results.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            results.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            for (int index = 0; index < permissions.length; index++) {
                results.put(permissions[index], grantResults[index]);
            }
            if (results.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && results.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && results.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d("ABSOLUTE", "d");
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Toast.makeText(getApplicationContext(), "My App cannot run without Storage Permissions.\nRelaunch My App or allow permissions in Applications Settings", Toast.LENGTH_LONG).show();
                finish();
                return;
            } else {
                return;
            }
        }
        if (requestCode == 1001) {
            // Asks for read storage again while the first result is a denial and the permission is
            // still not held; super is not called on either path.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
                return;
            }
            return;
        }
        // Codes not returned from above, including 21, go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    // Home and recent-apps presses are ignored on this screen.
    class PopupNoOpListener implements HomeKeyCallback {

        PopupNoOpListener(FirstScreenActivity firstScreenActivity) {
        }

        @Override
        public void onHomeKey() {
        }

        @Override
        public void onRecentApps() {
        }
    }

    /**
     * Picks the toast from the two flags, with both denied checked first, and finishes the screen
     * for any denial. Example: only phoneStateDenied set shows the phone-state message and
     * finishes. Both flags are then cleared whether or not the screen finished, so the next result
     * starts fresh. Always returns null.
     */
    Void finishIfPermissionsMissing() {
        if (storageDenied && phoneStateDenied) {
            Toast.makeText(this, "Video Popup needs Read Phone State and  Write Storage Permissions to work.", Toast.LENGTH_SHORT).show();
            finish();
        } else if (phoneStateDenied) {
            Toast.makeText(this, "Video Popup needs Read Phone State Permission to work.", Toast.LENGTH_SHORT).show();
            finish();
        } else if (storageDenied) {
            Toast.makeText(this, "Video Popup needs Write Storage Permission to work.", Toast.LENGTH_SHORT).show();
            finish();
        }
        storageDenied = false;
        phoneStateDenied = false;
        return null;
    }
}
