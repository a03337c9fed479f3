/*
 * Encrypts and decrypts whole byte arrays in memory with the native hybrid cipher, tying each
 * operation to an Entity's bytes. The output is laid out as a header, then ciphertext as long as
 * the plaintext, then a tail. decrypt splits its input at those offsets and throws
 * IntegrityException when the tail does not verify. Both calls load the native library first.
 */
package unnamed;

import com.facebook.cipher.IntegrityException;
import com.facebook.cipher.jni.CipherHybrid;
import com.facebook.cipher.jni.DecryptHybrid;
import com.facebook.cipher.jni.EncryptHybrid;
import com.facebook.crypto.CheckedKeyChain;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.IOException;
import java.util.Arrays;

public class HybridCrypto {
    
    public final CryptoConfig config;
    
    public final NativeCryptoLibrary loader;
    
    public final KeyChain keyChain;
    
    public HybridCrypto(NativeCryptoLibrary loader, CryptoConfig config, KeyChain keyChain) {
        this.loader = loader;
        this.config = config;
        // The supplied key chain is wrapped together with the config before any cipher uses it.
        this.keyChain = new CheckedKeyChain(keyChain, config);
    }
    
    public byte[] decrypt(final byte[] src, Entity keyProvider) throws KeyChainException, CryptoInitializationException, IOException {
        loader.ensureCryptoLoaded();
        // Ciphertext is as long as plaintext, so the plaintext size is the input size minus the
        // overhead. Input shorter than the overhead makes this size negative, and the allocation
        // throws.
        byte[] dest = new byte[src.length - getOverheadLength()];
        CipherHybrid cipher = new CipherHybrid(this.config.cipherId, this.keyChain);
        byte[] key = keyProvider.getBytes();
        DecryptHybrid decrypt = cipher.createDecrypt(key, 0, key.length);
        byte[] header = Arrays.copyOfRange(src, 0, this.config.getHeaderLength());
        decrypt.start(header);
        decrypt.read(src, header.length, dest, 0, dest.length);
        // The tail is every byte after the header and the ciphertext; end checks it against the
        // decrypted stream.
        if (!decrypt.end(Arrays.copyOfRange(src, header.length + dest.length, src.length))) {
            throw new IntegrityException();
        }
        return dest;
    }

    public byte[] encrypt(byte[] src, Entity keyProvider) throws KeyChainException, CryptoInitializationException, IOException {
        loader.ensureCryptoLoaded();
        byte[] dest = new byte[src.length + getOverheadLength()];
        CipherHybrid cipher = new CipherHybrid(this.config.cipherId, this.keyChain);
        byte[] key = keyProvider.getBytes();
        EncryptHybrid encrypt = cipher.createEncrypt(key, 0, key.length);
        byte[] header = encrypt.start();
        System.arraycopy(header, 0, dest, 0, header.length);
        encrypt.write(src, 0, dest, header.length, src.length);
        byte[] trailer = encrypt.end();
        // The trailer fills the last bytes. For example, with an 18-byte overhead, a 100-byte
        // input yields 118 bytes.
        System.arraycopy(trailer, 0, dest, dest.length - trailer.length, trailer.length);
        return dest;
    }
    
    // Header plus tail bytes added around the cipher text
    public int getOverheadLength() {
        return config.getHeaderLength() + config.getTailLength();
    }
    
}
