package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in plumbing, not part of the app: makes a real, minimal APK for the update stand-ins to
 * serve (a manifest packed by Debian's aapt against its framework-res.apk, v1-signed by the JDK's
 * jarsigner with a key made here by keytool). It is not signed with any publisher's key.
 */
public final class Apk {
    private static final String PASSWORD = "stand-in";

    private Apk() {}

    /** Writes an APK of the package and version to file; padding bytes make it at least that big. */
    public static File build(File file, String packageName, long versionCode, String versionName, int minSdk, int padding) throws Exception {
        File work = Files.createTempDirectory("apk").toFile();
        File manifest = new File(work, "AndroidManifest.xml"), assets = new File(work, "assets");
        // Android accepts a v1-only jarsigner signature only below target SDK 30, so raising the
        // 29 here would stop the APK installing.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName
                + "\"><uses-sdk android:minSdkVersion=\"" + minSdk + "\" android:targetSdkVersion=\"29\"/><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        assets.mkdirs();
        byte[] fill = new byte[padding];
        new java.util.Random(versionCode).nextBytes(fill);
        Files.write(new File(assets, "padding.bin").toPath(), fill);
        file.getAbsoluteFile().getParentFile().mkdirs();
        file.delete();
        run("aapt", "package", "-f", "-0", "bin", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.getPath());
        File store = new File("target/stubs/apk-signer.p12");
        store.getParentFile().mkdirs();
        if (!store.exists()) run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stand-in signer");
        run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", store.getPath(), "-storepass", PASSWORD,
                "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", file.getPath(), "signer");
        return file;
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(command[0] + " failed: " + output);
    }
}
