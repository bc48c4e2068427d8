/*
 * Computes SM3 digests through Bouncy Castle for text, a file or raw bytes. The text and byte
 * forms share digest, while the file form streams the content in chunks.
 */
package kd.eafc.common.util.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * 国密 SM3 摘要（Bouncy Castle 实现）：文本、文件、字节。
 */
public final class SM3Util {

    private SM3Util() {
    }

    /** UTF-8 文本的 SM3，十六进制小写；null 视为空串 */
    public static String hash(String text) {
        // Null and "" give the same hash.
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        return Hex.toHexString(digest(data));
    }

    /** 文件内容的 SM3，十六进制小写 */
    public static String encryptFile(File file) throws IOException {
        SM3Digest d = new SM3Digest();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buf = new byte[8192];
            int n;
            // Reads 8 KB at a time, so memory use does not grow with file size; read returns -1 at
            // the end of the stream.
            while ((n = in.read(buf)) > 0) {
                d.update(buf, 0, n);
            }
        }
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    /** 字节的 SM3，Base64 编码 */
    public static String doDigestToBase64Str(byte[] data) {
        // The 32-byte SM3 result becomes a 44-character Base64 string; null input is hashed as
        // zero bytes.
        return Base64.getEncoder().encodeToString(digest(data == null ? new byte[0] : data));
    }

    private static byte[] digest(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }
}
