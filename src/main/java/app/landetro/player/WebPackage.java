package app.landetro.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Datos de la build web y utilidades de archivos de LiveUpdate. */
public final class WebPackage {
    private WebPackage() {}

    /** Carpeta de assets del web de una build de compatibilidad; null en esta, cuyo web está en "public". */
    public static final String COMPAT_ASSETS_DIR = null;
    /** Versión de WebView para la que es esa build de compatibilidad. */
    public static final int COMPAT_WEBVIEW_VERSION = 0;

    /** SHA-256 de un archivo en hexadecimal en minúsculas. */
    public static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    /** Borra un archivo o una carpeta con todo su contenido. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /** Descomprime un zip en dir; una entrada que saldría de dir es un error. */
    public static void unzip(File zip, File dir) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[64 * 1024];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entrada no válida en el paquete: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream file = new FileOutputStream(out)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) file.write(buffer, 0, read);
                }
            }
        }
    }
}
