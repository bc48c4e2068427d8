/*
 * Uploads files over SFTP through one stateful object. connect opens the SSH session and the SFTP
 * channel kept in the fields, upload may then run repeatedly, and close releases both. The
 * server's host key must already be in known_hosts, or connect fails.
 */
package kd.eafc.common.util;

import java.io.File;
import java.util.Properties;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * SFTP 上传（jsch）：连接、逐级建目录上传、关闭。接收方主机须登记在 ~/.ssh/known_hosts 中（主机密钥校验）。
 */
public class SftpUtil {

    private static final Log log = LogFactory.getLog(SftpUtil.class);

    private static final int TIMEOUT_MS = 30_000;

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    private Session session;
    private ChannelSftp channel;

    /** port 为 -1 时用 22 */
    public SftpUtil(String host, int port, String user, String password) {
        this.host = host;
        // Any port of zero or below, not only -1, becomes 22.
        this.port = port <= 0 ? 22 : port;
        this.user = user;
        this.password = password;
    }

    /** 打开 SSH 会话与 SFTP 通道 */
    public void connect() throws Exception {
        JSch jsch = new JSch();
        jsch.setKnownHosts("~/.ssh/known_hosts");
        session = jsch.getSession(user, host, port);
        session.setPassword(password);
        Properties config = new Properties();
        // 只连接 known_hosts 中登记的接收方主机
        config.put("StrictHostKeyChecking", "yes");
        session.setConfig(config);
        session.connect(TIMEOUT_MS);
        channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect(TIMEOUT_MS);
    }

    /** 上传本地文件到 remoteDir（不存在则逐级创建），保留文件名 */
    public void upload(String localFilePath, String remoteDir) throws Exception {
        // Throws unless connect has succeeded; close resets the channel, so an upload after close
        // also fails here.
        if (channel == null) {
            throw new IllegalStateException("SFTP未连接");
        }
        File local = new File(localFilePath);
        // mkdirs leaves the working directory inside remoteDir, which is where put's relative name
        // lands. A relative remoteDir starts from wherever the previous upload left off, and a
        // blank one uses the current directory.
        mkdirs(remoteDir);
        channel.put(local.getAbsolutePath(), local.getName(), ChannelSftp.OVERWRITE);
        log.info("SFTP上传成功：{}/{}", remoteDir, local.getName());
    }

    private void mkdirs(String remoteDir) throws SftpException {
        if (remoteDir == null || remoteDir.trim().isEmpty()) {
            return;
        }
        // Backslashes become slashes, e.g. "a\\b" becomes "a/b"; empty pieces from doubled or
        // leading slashes are skipped below.
        String dir = remoteDir.trim().replace('\\', '/');
        if (dir.startsWith("/")) {
            channel.cd("/");
        }
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            try {
                // A failed cd is taken to mean a missing directory, so the directory is created;
                // the second cd below throws if it still cannot be entered.
                channel.cd(part);
            } catch (SftpException e) {
                try {
                    channel.mkdir(part);
                } catch (SftpException exists) {
                    // 另一上传可能刚建好同名目录，下面的 cd 决定成败
                }
                channel.cd(part);
            }
        }
    }

    /** 断开；未连接或连接失败时也可调用 */
    public void close() {
        // Each disconnect has its own try, so a failure closing the channel does not stop the
        // session from closing. Nulling both fields lets connect be called again.
        try {
            if (channel != null) {
                channel.disconnect();
            }
        } catch (RuntimeException e) {
            log.info("SFTP通道关闭异常", e);
        }
        try {
            if (session != null) {
                session.disconnect();
            }
        } catch (RuntimeException e) {
            log.info("SFTP会话关闭异常", e);
        }
        channel = null;
        session = null;
    }
}
