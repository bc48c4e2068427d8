/*
 * Uploads one local file over FTP with Apache Commons Net. transfer works through the steps in
 * order: connect, check the reply, log in, set FTPS protection when needed, switch to passive
 * binary mode, change directory and store. Each failed step throws an IOException carrying the
 * server reply, and the finally block disconnects in every case. changeToDir walks and creates the
 * remote path one part at a time, so the store can use a bare file name.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * FTP 上传（commons-net）：被动模式、二进制传输、逐级创建远程目录。
 */
public final class FtpUtil {

    private static final Log log = LogFactory.getLog(FtpUtil.class);

    /**
     * Connection timeout of 30 seconds.
     */
    static final int CONNECT_TIMEOUT_MS = 30_000;

    private FtpUtil() {
    }

    /** 上传 localFile 到 remoteDir/remoteFileName；port 为 -1 时用 21 */
    public static void uploadFile(String host, int port, String user, String password, String remoteDir,
        String remoteFileName, File localFile) throws IOException {
        // A new client for each call, so uploads never share a connection.
        FTPClient ftp = new FTPClient();
        transfer(ftp, host, port, user, password, remoteDir, remoteFileName, localFile);
    }

    /** FTP 与 FTPS 共用的上传过程 */
    static void transfer(FTPClient ftp, String host, int port, String user, String password, String remoteDir,
        String remoteFileName, File localFile) throws IOException {
        // Set before connecting so that directory and file names travel as UTF-8 from the first
        // command.
        ftp.setControlEncoding("UTF-8");
        ftp.setConnectTimeout(CONNECT_TIMEOUT_MS);
        try {
            // A port of zero or less, e.g. -1, uses the client's default port, which is 21 for
            // plain FTP.
            ftp.connect(host, port <= 0 ? ftp.getDefaultPort() : port);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new IOException("FTP服务器拒绝连接：" + ftp.getReplyString());
            }
            if (!ftp.login(user, password)) {
                throw new IOException("FTP登录失败：" + ftp.getReplyString());
            }
            // Only an FTPSClient sends PBSZ 0 and PROT P, after login and before any data
            // transfer, so the data channel is protected; for a plain client this does nothing.
            afterLogin(ftp);
            // Passive mode is set before the first data transfer, so the client opens the data
            // connection.
            ftp.enterLocalPassiveMode();
            // Binary type stores the bytes unchanged, with no line-ending conversion.
            if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                throw new IOException("FTP设置二进制模式失败：" + ftp.getReplyString());
            }
            // After this the working directory is the target, so storeFile gets only the file
            // name.
            changeToDir(ftp, remoteDir);
            // try-with-resources closes the local stream whether or not the store succeeds.
            try (InputStream in = Files.newInputStream(localFile.toPath())) {
                if (!ftp.storeFile(remoteFileName, in)) {
                    throw new IOException("FTP上传失败：" + ftp.getReplyString());
                }
            }
            log.info("FTP上传成功：{}/{}", remoteDir, remoteFileName);
            // Logout is reached only on success; failure paths rely on the disconnect below.
            ftp.logout();
        } finally {
            // Runs on every path, and a disconnect error is swallowed so it cannot replace the
            // exception already thrown.
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ignore) {
                    // 断开失败不影响结果
                }
            }
        }
    }

    /** FTPS 在登录后需要设置保护级别 */
    private static void afterLogin(FTPClient ftp) throws IOException {
        if (ftp instanceof org.apache.commons.net.ftp.FTPSClient) {
            org.apache.commons.net.ftp.FTPSClient ftps = (org.apache.commons.net.ftp.FTPSClient) ftp;
            ftps.execPBSZ(0);
            ftps.execPROT("P");
        }
    }

    /** 逐级进入远程目录，不存在则创建 */
    static void changeToDir(FTPClient ftp, String remoteDir) throws IOException {
        if (remoteDir == null || remoteDir.trim().isEmpty()) {
            return;
        }
        // Backslashes become slashes, and a leading slash starts from the root, otherwise from the
        // login directory; e.g. "\a\b" becomes "/a/b" and walks root, a, b.
        String dir = remoteDir.trim().replace('\\', '/');
        if (dir.startsWith("/")) {
            ftp.changeWorkingDirectory("/");
        }
        // Empty parts from doubled or trailing slashes, as in "a//b/", are skipped.
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!ftp.changeWorkingDirectory(part)) {
                // 另一上传可能刚建好同名目录：建目录失败时照样进入
                boolean made = ftp.makeDirectory(part);
                // The result of makeDirectory only picks the error text; whether this second
                // change succeeds is what decides success.
                if (!ftp.changeWorkingDirectory(part)) {
                    throw new IOException((made ? "FTP进入目录失败：" : "FTP创建目录失败：") + part + "，" + ftp.getReplyString());
                }
            }
        }
    }
}
