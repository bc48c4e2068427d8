package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPS（显式 TLS，AUTH TLS）上传（commons-net）：被动模式、二进制、PBSZ 0 / PROT P、逐级创建远程目录。
 * 证书校验沿用 commons-net 的默认（只校验服务器证书有效期），以便接收方使用自签名证书。
 */
public final class FtpsUtil {

    private FtpsUtil() {
    }

    /** 上传 localFile 到 remoteDir/remoteFileName；port 为 -1 时用 21 */
    public static void upload(String host, int port, String user, String password, String remoteDir,
        String remoteFileName, File localFile) throws IOException {
        FTPSClient ftps = new FTPSClient("TLS", false);
        FtpUtil.transfer(ftps, host, port, user, password, remoteDir, remoteFileName, localFile);
    }
}
