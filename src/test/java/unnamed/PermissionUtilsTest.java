/*
 * Checks PermissionUtils' request flow on an AboutActivity built by Robolectric. A permission that
 * is already granted is reported at once with allGranted true. A request that includes an
 * ungranted permission asks the system and reports nothing until onRequestPermissionsResult
 * delivers the answer, after which the denied list is passed on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.selviro.ai.ui.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void grantedPermissionsAnswerAtOnce_othersWaitForTheUser() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<Object> results = new ArrayList<>();

        PermissionUtils.with(activity).permission(Manifest.permission.RECORD_AUDIO)
                .request((allGranted, granted, denied) -> results.add(allGranted));
        // Idling runs any work queued on the main looper. The size check then shows the callback
        // ran exactly once, whether it was called directly or posted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
        assertTrue((Boolean) results.get(0));

        // Not granted: the system is asked and nothing is reported until it answers.
        PermissionUtils.with(activity).permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                .request((allGranted, granted, denied) -> results.add(denied));
        ShadowLooper.idleMainLooper();
        // Still one entry: the second callback must not fire before the system answers.
        assertEquals(1, results.size());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The answer goes back through the activity with the recorded request code and
        // permissions, as the system would deliver it. RECORD_AUDIO was granted earlier, so CAMERA
        // is the only permission expected in the denied list.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(Manifest.permission.CAMERA), results.get(1));
        // The simulated answer does not change the shadow application's grants, so isGranted still
        // sees CAMERA as not granted.
        assertFalse(PermissionUtils.isGranted(activity, Manifest.permission.CAMERA));
    }
}
