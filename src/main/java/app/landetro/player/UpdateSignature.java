package app.landetro.player;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Firmas de las actualizaciones: los manifiestos se firman con SHA256withECDSA (P-256) y se
 * comprueban con la clave pública del recurso update_public_key (X.509, Base64).
 */
public final class UpdateSignature {
    private UpdateSignature() {}

    /**
     * Manifiesto del APK, el equivalente de «landetro-web:1» de LiveUpdate. Sin clave pública
     * compilada no hay nada que comprobar y se acepta.
     */
    public static boolean verifyApk(Context context, long versionCode, String sha256,
            long minVersionCode, String signature) {
        if (context.getString(R.string.update_public_key).trim().isEmpty()) return true;
        return verify(context, "landetro-app:1\n" + versionCode + "\n" + sha256 + "\n"
                + minVersionCode + "\n", signature);
    }

    /** ¿Es {@code signature} (Base64) una firma válida de {@code manifest}? false ante cualquier fallo. */
    public static boolean verify(Context context, String manifest, String signature) {
        try {
            String key = context.getString(R.string.update_public_key).trim();
            if (key.isEmpty()) return false;
            PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(manifest.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
