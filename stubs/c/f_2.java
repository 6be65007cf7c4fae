/* Stand-in for AndroidX ActivityResultLauncher: a launches with an input, b unregisters. */
package c;

import a.k_2;
import contracts.ResultContract;

public final class f_2 {
    private final k_2 registry;
    private final String key;
    private final int requestCode;
    private final ResultContract contract;

    public f_2(k_2 registry, String key, int requestCode, ResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.requestCode = requestCode;
        this.contract = contract;
    }

    public void a(Object input) {
        registry.launch(requestCode, contract, input);
    }

    public void b() {
        registry.unregister(key);
    }
}
