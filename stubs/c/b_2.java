/* Stand-in for AndroidX ActivityResultCallback. */
package c;

public interface b_2 {
    void a(Object result);
}
