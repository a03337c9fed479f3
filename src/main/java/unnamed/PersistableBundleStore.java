/*
 * Adapts an Android PersistableBundle to the BundleAdapter interface. Every method delegates to
 * one bundle that the constructor creates and getBundle exposes. API level 22 is required, the
 * level at which PersistableBundle gained boolean accessors.
 */
package unnamed;

import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

@RequiresApi(api = 22)
public class PersistableBundleStore implements BundleAdapter<PersistableBundle> {
    public PersistableBundle bundle;

    public PersistableBundleStore() {
        bundle = new PersistableBundle();
    }

    @Override
    public PersistableBundle getBundle() {
        return bundle;
    }

    @Override
    public boolean containsKey(String str) {
        return bundle.containsKey(str);
    }

    @Override
    public boolean getBoolean(String str, boolean z) {
        return bundle.getBoolean(str, z);
    }

    @Override
    public Integer getInt(String str) {
        // A missing key reads as 0 rather than null, because the bundle's default of 0 is boxed;
        // use containsKey to tell the two apart.
        return Integer.valueOf(bundle.getInt(str));
    }

    @Override
    public Long getLong(String str) {
        // Likewise, an absent long key comes back as 0.
        return Long.valueOf(bundle.getLong(str));
    }

    @Override
    public String getString(String str) {
        return bundle.getString(str);
    }

    @Override
    public void putLong(String str, Long l) {
        // Unboxing the argument here means a null Long throws NullPointerException.
        bundle.putLong(str, l.longValue());
    }

    @Override
    public void putString(String str, String str2) {
        bundle.putString(str, str2);
    }
}
