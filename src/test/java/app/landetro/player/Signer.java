/*
 * Acts as the update publisher in tests: sign reads a Base64 PKCS#8 EC private key from the
 * classpath and returns a Base64 SHA256withECDSA signature over the manifest's UTF-8 bytes, and
 * sha256 returns a lowercase hex digest.
 */
package app.landetro.player;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** Test helper: the update publisher's side, signing manifests with the test private key. */
public final class Signer {
    private Signer() {}

    public static String sign(String manifest) throws Exception {
        byte[] key;
        try (InputStream in = Signer.class.getResourceAsStream("/update_private_key.b64")) {
            // The key file is read again on every call; trim drops a trailing newline, which the
            // basic Base64 decoder would reject.
            key = Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim());
        }
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signer.update(manifest.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x renders each signed byte as two hex digits, so the 32-byte digest becomes 64
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
