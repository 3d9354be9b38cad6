/*
 * Checks that IABSecurity.verifyPurchase accepts purchase data only with a SHA1withRSA signature
 * made by the private half of the public key it is given. It turns down a changed text, another
 * key, a key string that is not a key, a malformed or empty signature, null data and an empty key.
 */
package eu.calroren.dianaphoto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * A purchase counts only with the store's signature (job 10).
 */
@RunWith(RobolectricTestRunner.class)
public class IABSecurityTest {
    /**
     * Makes a new 1024-bit RSA pair on each call, so the second call in the test gives a key that
     * did not sign the data.
     */
    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    public void onlyTheKeysOwnSignatureOfTheDataVerifies() throws Exception {
        KeyPair store = keys();
        // Key and signature are both passed as Base64 with no line breaks.
        String key = Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = SettingsTest.PREMIUM;
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(store.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(IABSecurity.verifyPurchase(key, data, signature));
        // Changing "token" to "other" in the signed JSON changes its bytes, so the old signature
        // no longer matches.
        assertFalse(IABSecurity.verifyPurchase(key, data.replace("token", "other"), signature));
        String otherKey = Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
        assertFalse(IABSecurity.verifyPurchase(otherKey, data, signature));
        assertFalse(IABSecurity.verifyPurchase("YOUR_IAP_PUBLIC_KEY", data, signature));
        assertFalse(IABSecurity.verifyPurchase(key, data, "not base64!"));
        assertFalse(IABSecurity.verifyPurchase(key, data, ""));
        assertFalse(IABSecurity.verifyPurchase(key, null, signature));
        assertFalse(IABSecurity.verifyPurchase("", data, signature));
    }
}
