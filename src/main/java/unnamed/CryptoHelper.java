package unnamed;

import android.content.Context;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

public class CryptoHelper implements Encryptor {
    public final CryptoEngine crypto;

    public CryptoHelper(Context context) {
        this(new PrefsKeyChain(context, CryptoConfig.KEY_256));
    }

    public CryptoHelper(KeyChain keyChain) {
        this(ConcealProvider.get().createCrypto(keyChain));
    }

    public CryptoHelper(CryptoEngine crypto) {
        this.crypto = crypto;
    }

    @Override
    public String decrypt(String str, String str2) throws Exception {
        CryptoEntity entity = CryptoEntity.create(str);
        return new String(this.crypto.decrypt(Base64.decode(str2, 2), entity));
    }

    @Override
    public String encrypt(String str, String str2) throws Exception {
        CryptoEntity entity = CryptoEntity.create(str);
        return Base64.encodeToString(this.crypto.encrypt(str2.getBytes(), entity), 2);
    }

    @Override
    public boolean init() {
        return this.crypto.isAvailable();
    }
}
