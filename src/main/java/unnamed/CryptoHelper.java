/*
 * Encrypts and decrypts strings with a Conceal Crypto instance, turning the ciphertext into Base64
 * text without line breaks so it can be stored as a string. The Context constructor builds a
 * 256-bit key chain backed by shared preferences, and the next constructor makes a default Crypto
 * from it. init reports whether that Crypto is usable and should be checked before encrypting or
 * decrypting.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.keychain.KeyChain;

public class CryptoHelper implements Encryptor {
    public final Crypto crypto;

    public CryptoHelper(Context context) {
        this(new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256));
    }

    public CryptoHelper(KeyChain keyChain) {
        this(AndroidConceal.get().createDefaultCrypto(keyChain));
    }

    public CryptoHelper(Crypto crypto) {
        this.crypto = crypto;
    }

    @Override
    public String decrypt(String key, String value) throws Exception {
        // The key names the Entity that is bound into the ciphertext, so decrypt must get the same
        // key that encrypt got or it throws.
        Entity entity = Entity.create(key);
        // new String here and getBytes in encrypt both use the platform default charset, so both
        // sides must run with the same one.
        return new String(this.crypto.decrypt(Base64.decode(value, Base64.NO_WRAP), entity));
    }

    @Override
    public String encrypt(String key, String value) throws Exception {
        Entity entity = Entity.create(key);
        return Base64.encodeToString(this.crypto.encrypt(value.getBytes(), entity), Base64.NO_WRAP);
    }

    @Override
    public boolean init() {
        return this.crypto.isAvailable();
    }
}
