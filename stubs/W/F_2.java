/* Stand-in for AndroidX's ActivityResultContracts: kind 1 opens a document (String[] MIME types
 * to the picked Uri), kind 2 requests permissions (String[] to a map of permission to granted),
 * any other kind starts an activity for its result (Intent to c.a_2). */
package W;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import compat.HostContext;
import contracts.ResultContract;

public final class F_2 extends ResultContract {
    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    public F_2(int kind) {
        super(kind);
    }

    @Override
    public Intent createIntent(HostContext host, Object input) {
        switch (kind) {
            case 1:
                return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .putExtra(Intent.EXTRA_MIME_TYPES, (String[]) input)
                        .setType("*/*");
            case 2:
                return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, (String[]) input);
            default:
                return (Intent) input;
        }
    }

    @Override
    public ImmediateResult getSynchronousResult(HostContext host, Object input) {
        if (kind != 2) {
            return null;
        }
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (String permission : (String[]) input) {
            if (ContextCompat.checkSelfPermission(host, permission) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            granted.put(permission, true);
        }
        return new ImmediateResult(granted);
    }

    @Override
    public Object parseResult(Intent intent, int resultCode) {
        switch (kind) {
            case 1:
                return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
            case 2: {
                Map<String, Boolean> granted = new LinkedHashMap<>();
                String[] permissions = intent == null ? null : intent.getStringArrayExtra(EXTRA_PERMISSIONS);
                int[] results = intent == null ? null : intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
                if (resultCode != Activity.RESULT_OK || permissions == null || results == null) {
                    return Collections.emptyMap();
                }
                for (int i = 0; i < permissions.length && i < results.length; i++) {
                    granted.put(permissions[i], results[i] == PackageManager.PERMISSION_GRANTED);
                }
                return granted;
            }
            default:
                return new c.a_2(resultCode, intent);
        }
    }
}
