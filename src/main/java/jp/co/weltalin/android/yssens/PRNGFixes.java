package jp.co.weltalin.android.yssens;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Mends the weakly seeded random numbers of Android 4.1 to 4.3 (API 16 to 18): OpenSSL's generator
 * is seeded from /dev/urandom, and a SHA1PRNG that reads /dev/urandom is put first among the
 * providers. Other versions do not need it and are left alone. A failure throws SecurityException.
 */
final class PRNGFixes {
    private static final File URANDOM = new File("/dev/urandom");
    /**
     * Guarded by the synchronized apply, and set only after both steps succeed, so a failed apply
     * runs again on the next call.
     */
    private static boolean applied = false;

    private PRNGFixes() {
    }

    static synchronized void apply() {
        if (applied || Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) {
            return;
        }
        try {
            // The class is looked up by name, so a missing class or method, like any failed call,
            // lands in the catch below and becomes a SecurityException.
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed());
            // RAND_load_file answers with the number of bytes it read. Anything other than the
            // 1024 asked for counts as a failure.
            int read = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, URANDOM.getPath(), 1024L);
            if (read != 1024) {
                throw new IOException("read " + read + " bytes of " + URANDOM);
            }
        } catch (Exception e) {
            throw new SecurityException("seeding OpenSSL's generator failed", e);
        }
        // Inserts only when the first SHA1PRNG provider is not already ours, so repeated calls
        // don't stack providers. Position 1 puts it ahead of all others.
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length == 0 || !(providers[0] instanceof UrandomProvider)) {
            Security.insertProviderAt(new UrandomProvider(), 1);
        }
        applied = true;
    }

    /** What this device and moment add to the seed. */
    private static byte[] seed() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // These values are mixed into OpenSSL's pool, not used alone. writeUTF throws
        // UTFDataFormatException if the string encodes to more than 65535 bytes.
        out.writeLong(System.currentTimeMillis());
        out.writeLong(System.nanoTime());
        out.writeInt(Process.myPid());
        out.writeInt(Process.myUid());
        out.writeUTF(Build.FINGERPRINT + Build.SERIAL);
        out.close();
        return bytes.toByteArray();
    }

    static class UrandomProvider extends Provider {
        UrandomProvider() {
            super("YSSensUrandom", 1.0, "SHA1PRNG reading /dev/urandom");
            // The SPI is named by class, so the JCA builds it by reflection. UrandomSpi must stay
            // public, with a public no-argument constructor.
            put("SecureRandom.SHA1PRNG", UrandomSpi.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /** Random bytes straight from /dev/urandom; a seed is mixed into it, never replaces it. */
    public static class UrandomSpi extends SecureRandomSpi {
        @Override
        protected void engineSetSeed(byte[] seed) {
            try {
                // A write to /dev/urandom is mixed into the kernel's pool.
                FileOutputStream out = new FileOutputStream(URANDOM);
                try {
                    out.write(seed);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // The kernel's pool stays as it is; mixing in is optional.
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                // The file is opened anew and closed on each call. readFully fills the whole
                // array; an empty array returns at once.
                DataInputStream in = new DataInputStream(new FileInputStream(URANDOM));
                try {
                    in.readFully(bytes);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // engineNextBytes cannot throw IOException, so the failure is rethrown unchecked.
                throw new SecurityException("reading " + URANDOM + " failed", e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
