// Part of the market server stand-in: the APK files it serves. Each is a real, minimal APK (a zip
// whose AndroidManifest.xml, in Android's binary XML, names the app's package, versionCode and
// versionName), padded with a stored data entry to the size the catalogue gives, so the device's
// package parser reads it as the app it stands for. Each app counts as signed with its package's
// key: the certificate's bytes are the package name in UTF-8 (see signMd5).
package marketstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Apk {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private Apk() {
    }

    /** The APK of pkg at versionCode/versionName, size bytes long (or its manifest alone if larger). */
    static byte[] build(String pkg, int versionCode, String versionName, int size) throws IOException {
        byte[] manifest = manifest(pkg, versionCode, versionName);
        byte[] zip = zip(manifest, new byte[0]);
        byte[] data = new byte[Math.max(0, size - zip.length)];
        int seed = pkg.hashCode();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (seed + i * 7 + (i >>> 8) * 13);
        }
        // Unlike an APK a device installs, this zip carries no signature; the package's key exists
        // only through signMd5.
        return zip(manifest, data);
    }

    /**
     * The "signmd5" of an app: the MD5, in lower-case hex, of the hex text of its certificate
     * (Android's Signature.toCharsString), the certificate being the package name's bytes.
     */
    static String signMd5(String pkg) {
        StringBuilder hex = new StringBuilder();
        for (byte b : pkg.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(hex.toString().getBytes(StandardCharsets.US_ASCII))) {
                md5.append(String.format("%02x", b & 0xff));
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zip(byte[] manifest, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.setMethod(ZipOutputStream.STORED);
        store(zip, "AndroidManifest.xml", manifest);
        store(zip, "assets/data.bin", data);
        zip.close();
        return out.toByteArray();
    }

    private static void store(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        entry.setSize(bytes.length);
        entry.setCompressedSize(bytes.length);
        entry.setCrc(crc.getValue());
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * <manifest package= android:versionCode= android:versionName=><application/></manifest> in
     * binary XML: a UTF-16 string pool (the two attribute names first, for the resource map),
     * the resource ids of those names, then the namespace and element chunks.
     */
    private static byte[] manifest(String pkg, int versionCode, String versionName) {
        List<String> strings = new ArrayList<String>();
        for (String s : new String[] {"versionCode", "versionName", "android", ANDROID, "package", "manifest",
                "application", pkg, versionName}) {
            strings.add(s);
        }
        Chunks body = new Chunks();
        body.u16(0x0180).u16(8).u32(16).u32(0x0101021b).u32(0x0101021c);
        body.u16(0x0100).u16(16).u32(24).u32(1).u32(-1).u32(2).u32(3);
        body.u16(0x0102).u16(16).u32(36 + 3 * 20).u32(1).u32(-1).u32(-1).u32(5).u16(20).u16(20).u16(3)
                .u16(0).u16(0).u16(0);
        body.u32(3).u32(0).u32(-1).u16(8).u16(0x1000).u32(versionCode);
        body.u32(3).u32(1).u32(8).u16(8).u16(0x0300).u32(8);
        body.u32(-1).u32(4).u32(7).u16(8).u16(0x0300).u32(7);
        body.u16(0x0102).u16(16).u32(36).u32(1).u32(-1).u32(-1).u32(6).u16(20).u16(20).u16(0).u16(0).u16(0)
                .u16(0);
        body.u16(0x0103).u16(16).u32(24).u32(1).u32(-1).u32(-1).u32(6);
        body.u16(0x0103).u16(16).u32(24).u32(1).u32(-1).u32(-1).u32(5);
        body.u16(0x0101).u16(16).u32(24).u32(1).u32(-1).u32(2).u32(3);

        Chunks text = new Chunks();
        List<Integer> offsets = new ArrayList<Integer>();
        for (String s : strings) {
            offsets.add(text.size());
            text.u16(s.length());
            for (byte b : s.getBytes(StandardCharsets.UTF_16LE)) {
                text.u8(b);
            }
            text.u16(0);
        }
        while (text.size() % 4 != 0) {
            text.u8(0);
        }
        int poolSize = 28 + 4 * strings.size() + text.size();
        Chunks xml = new Chunks();
        xml.u16(0x0003).u16(8).u32(8 + poolSize + body.size());
        xml.u16(0x0001).u16(28).u32(poolSize).u32(strings.size()).u32(0).u32(0).u32(28 + 4 * strings.size()).u32(0);
        for (int offset : offsets) {
            xml.u32(offset);
        }
        xml.bytes.write(text.bytes.toByteArray(), 0, text.size());
        xml.bytes.write(body.bytes.toByteArray(), 0, body.size());
        return xml.bytes.toByteArray();
    }

    /** Little-endian writer. */
    private static final class Chunks {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Chunks u8(int v) {
            bytes.write(v);
            return this;
        }

        Chunks u16(int v) {
            return u8(v & 0xff).u8((v >>> 8) & 0xff);
        }

        Chunks u32(int v) {
            return u16(v & 0xffff).u16((v >>> 16) & 0xffff);
        }

        int size() {
            return bytes.size();
        }
    }
}
