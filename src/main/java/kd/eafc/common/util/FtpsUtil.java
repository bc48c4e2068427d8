/*
 * Uploads a local file over explicit FTPS: it builds a TLS client with certificate and host-name
 * checks, then hands it to FtpUtil.transfer for the session itself.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPS（显式 TLS，AUTH TLS）上传（commons-net）：被动模式、二进制、PBSZ 0 / PROT P、逐级创建远程目录。
 * 服务器证书按 JVM 信任库校验，并校验证书与主机地址相符；接收方使用自签名证书时须先导入信任库。
 */
public final class FtpsUtil {

    private FtpsUtil() {
    }

    /** 上传 localFile 到 remoteDir/remoteFileName；port 为 -1 时用 21 */
    public static void upload(String host, int port, String user, String password, String remoteDir,
        String remoteFileName, File localFile) throws IOException {
        // The false flag selects explicit mode, where a plain FTP session is upgraded with AUTH
        // TLS.
        FTPSClient ftps = new FTPSClient("TLS", false);
        ftps.setTrustManager(null);
        ftps.setEndpointCheckingEnabled(true);
        FtpUtil.transfer(ftps, host, port, user, password, remoteDir, remoteFileName, localFile);
    }
}
