/* Stand-in for the context that AndroidX hands every activity-result contract: the host
 * activity's context. */
package compat;

import android.content.Context;
import android.content.ContextWrapper;

public class HostContext extends ContextWrapper {
    public HostContext(Context base) {
        super(base);
    }
}
