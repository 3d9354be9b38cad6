/*
 * Puts the camera screen behind the runtime camera permission. onCreate shows CameraFragment at
 * once when the permission is held, and otherwise asks for it. onRequestPermissionsResult then
 * shows the fragment, or finishes with a cancel result for the caller. Both paths reach the
 * fragment through showCamera.
 */
package eu.calroren.dianaphoto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * Shows CameraFragment full screen. Without the camera permission it asks for it; when refused it
 * finishes with RESULT_CANCELED and CAMERA_REASON_CANCELED in the "CAMERA_REASON_CANCELED" extra.
 */
public class DianaCamActivity extends FragmentActivity {
    public static final int CAMERA_REASON_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showCamera();
        } else {
            // The answer comes back to onRequestPermissionsResult, which does not check this
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as a refusal, as does any answer other than granted for the
        // first permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showCamera();
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("CAMERA_REASON_CANCELED", CAMERA_REASON_CANCELED));
            finish();
        }
    }

    private void showCamera() {
        // replace clears whatever the content container holds before adding a new fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, CameraFragment.newInstance())
                .commit();
    }
}
