/* Stand-in for AndroidX ActivityResultRegistry: c registers a callback under a key and returns
 * its launcher; a launch starts the contract's activity (or asks for permissions) with the
 * registration's request code, and the activity hands the answer back through dispatchResult. */
package a;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import W.F_2;
import c.b_2;
import c.f_2;
import compat.HostContext;
import contracts.ResultContract;

public final class k_2 {
    private final Activity activity;
    private int nextRequestCode = 0x10000;
    private final Map<String, Integer> requestCodes = new HashMap<>();
    private final Map<Integer, Registration> registrations = new HashMap<>();

    public k_2(Activity activity) {
        this.activity = activity;
    }

    public f_2 c(String key, ResultContract contract, b_2 callback) {
        Integer requestCode = requestCodes.get(key);
        if (requestCode == null) {
            requestCode = nextRequestCode++;
            requestCodes.put(key, requestCode);
        }
        registrations.put(requestCode, new Registration(contract, callback));
        return new f_2(this, key, requestCode, contract);
    }

    public void launch(int requestCode, ResultContract contract, Object input) {
        HostContext host = new HostContext(activity);
        ResultContract.ImmediateResult immediate = contract.getSynchronousResult(host, input);
        if (immediate != null) {
            Registration registration = registrations.get(requestCode);
            if (registration != null) {
                registration.callback.a(immediate.value);
            }
            return;
        }
        Intent intent = contract.createIntent(host, input);
        if (F_2.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            activity.requestPermissions(intent.getStringArrayExtra(F_2.EXTRA_PERMISSIONS), requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void unregister(String key) {
        Integer requestCode = requestCodes.remove(key);
        if (requestCode != null) {
            registrations.remove(requestCode);
        }
    }

    /** Hands a result to the callback registered for its request code; false when there is none. */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        Registration registration = registrations.get(requestCode);
        if (registration == null) {
            return false;
        }
        registration.callback.a(registration.contract.parseResult(data, resultCode));
        return true;
    }

    private static final class Registration {
        final ResultContract contract;
        final b_2 callback;

        Registration(ResultContract contract, b_2 callback) {
            this.contract = contract;
            this.callback = callback;
        }
    }
}
