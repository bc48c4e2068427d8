/*
 * Runs transfer scenarios end to end against receivers started inside the test: local FTP,
 * explicit-TLS FTPS and SFTP servers, with offline download as the fourth route. Each test seeds
 * attachments under a temporary file-service root and builds one JSON scenario from scenario(),
 * receiver() and the row templates. It hands that scenario to HostRun.run, then checks the stored
 * task and download rows, the emitted lines and the zip packages found on disk. The notice port is
 * picked before each test because the settings and every receiver's notice URL embed it. JVM-wide
 * properties changed for SFTP and FTPS are reset in finally blocks.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.TrustManagerFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.eafc.fm.HostRun;

/**
 * 档案移交执行 — DeliverApplyTask → VolumeDeliverService → VolumeDeliverTask per volume: the package (folders,
 * eep/xml from templates, docx, xlsx, zip) goes to the receiver (offline download, FTP, FTPS, SFTP) and the
 * receiving archive system is told over HTTP; task rows end done/failed.
 * Data: apply YJSQ_1 with two volumes (50: bills 60 and 62, 51: bill 61); bill 60 also lists a second file with
 * the same name a1.pdf, bill 61 a file missing from the file service (the code skips both).
 */
class DeliverEngineTest {

    /**
     * Fresh for every test: fs is the file-service root and dl the download root. Server homes,
     * key stores, the trust store and a fake .ssh folder are made beside them.
     */
    @TempDir
    Path root;

    /**
     * Notice port for the test; scenario() passes it as the receiver.port setting, and receiver()
     * builds each notice URL from it.
     */
    private int receiverPort;

    /**
     * Runs before each test, so every test starts with the same attachments and a new notice port.
     */
    @BeforeEach
    void files() throws IOException {
        // Paths mirror the /eafc/att/ URLs that file() writes into the bills. a1-old.pdf backs the
        // second a1.pdf entry of bill 60, and nothing is written for gone.pdf, so bill 61's second
        // entry has no content to fetch.
        put("att/a1.pdf", "invoice A1");
        put("att/a1-old.pdf", "stale copy");
        put("att/a2.jpg", "receipt A2");
        put("att/c1.pdf", "contract C1");
        put("att/b1.pdf", "report B1");
        // freePort releases its socket before returning, so the port is known to be free only at
        // that moment.
        receiverPort = freePort();
    }

    /**
     * Receiver 70 has transfer type 2 and no server fields, the mode is 2 and no task rows are
     * seeded. The audit of apply 90 therefore has to create the tasks itself before any package is
     * built.
     */
    @Test
    void auditedApplyIsDeliveredOfflineThroughTheFileService() throws IOException {
        HostRun run = HostRun.run(scenario("""
            {"id": 70, "eafc_receive_name": "City Archive", "eafc_transfer_type": "2", "eafc_split_flag": false}""",
            "2", false, "", """
            {"open": "eafc_deliver_apply", "pk": 90}, {"op": "audit"}, {"wait": 60}"""));
        // The audit step dispatches the transfer task, since the scenario has no task step.
        run.has("task: dispatch kd.eafc.fm.task.DeliverApplyTask");
        Map<Long, JSONObject> tasks = tasks();
        // Apply YJSQ_1 covers volumes 50 and 51, so there are two tasks; volume 52 belongs to
        // YJSQ_2, which is never audited here.
        assertEquals(2, tasks.size());
        // One download record per task, matched below by name.
        JSONArray mags = HostRun.stored("eafc_download_mag");
        assertEquals(2, mags.size());
        for (JSONObject task : tasks.values()) {
            assertEquals("2", task.getString("eafc_status"), task.toJSONString());
            assertEquals("检测成功", task.getString("eafc_test_desc"));
            JSONArray files = task.getJSONArray("eafc_entryentity_file");
            assertEquals(1, files.size());
            String address = files.getJSONObject(0).getString("eafc_file_address");
            // Addresses are paths inside the file service; the leading slash is dropped further
            // down so they resolve under root/fs.
            assertTrue(address.startsWith("/eafc/DELIVER_APPLY_DOWNLOAD/") && address.endsWith(".zip"), address);
            long volume = task.getLongValue("eafc_volume_relationid");
            // The record name joins the task number the audit assigned with the volume id, so each
            // task finds its own record.
            String name = "档案移交_" + task.getString("eafc_task_no") + "_" + volume + "_1";
            JSONObject mag = mags.stream().map(o -> (JSONObject) o)
                .filter(m -> name.equals(m.getString("eafc_name"))).findFirst().orElseThrow();
            assertEquals("2", mag.getString("eafc_taskstatus"));
            assertEquals(address, mag.getString("eafc_downloadurl"));
            run.has("作业名称：" + name);
            Map<String, String> zip = unzip(root.resolve("fs").resolve(address.substring(1)));
            // Each package carries the catalogue, note and other xml files, the two office
            // documents and one eep file per volume, checked by name only.
            assertTrue(zip.keySet().containsAll(List.of("目录案卷.xml", "说明文件.txt", "其他文件夹/其他.xml",
                "电子文件移交接收登记表.docx", "目录文件（电子会计档案登记表）.xlsx", "电子档案/" + volume + ".eep")), zip.keySet().toString());
            if (volume == 50) {
                // Bill 60 lists a1.pdf twice, yet the package holds one a1.pdf with content
                // "invoice A1": the first listing wins and a1-old.pdf is not shipped.
                assertEquals(Map.of("60/a1.pdf", "invoice A1", "60/a2.jpg", "receipt A2", "62/c1.pdf", "contract C1"),
                    attachments(zip, "电子档案/50/"));
                // The bill's own eep file names its attachment.
                assertTrue(zip.get("电子档案/50/60.eep").contains("a1.pdf"));
            } else {
                // Bill 61's gone.pdf has no stored content and is skipped, leaving only b1.pdf.
                assertEquals(Map.of("61/b1.pdf", "report B1"), attachments(zip, "电子档案/51/"));
            }
        }
    }

    /**
     * FTP receiver with split size 1 and a token matching the receiver.token setting; the tasks
     * are seeded in mode 1 and the transfer task is dispatched directly.
     */
    @Test
    void ftpPackagesAreSplitUploadedAndNoticed() throws Exception {
        Path home = Files.createDirectories(root.resolve("ftp"));
        int port = freePort();
        FtpServer ftp = ftpServer(port, home, null);
        try {
            HostRun run = HostRun.run(scenario(receiver("2", port, "p", "/in", "tok", 1),
                "1", true, "tok", TASK));
            // Volume 50 is split into two packages and volume 51 fits in one, so three notices
            // succeed: 2 + 1.
            assertEquals(3, run.lines().stream().filter(l -> l.startsWith("receiver: notice") && l.endsWith("-> succeed")).count());
            // The notice body carries the receiver org code and name from apply 90.
            run.has("\"companycode\":\"C01\",\"fondsname\":\"City\"");
            JSONObject vol50 = tasks().get(100L);
            assertEquals("2", vol50.getString("eafc_status"));
            JSONArray files = vol50.getJSONArray("eafc_entryentity_file");
            // One file row per uploaded package of volume 50.
            assertEquals(2, files.size());
            for (Object o : files) {
                JSONObject f = (JSONObject) o;
                // Packages land in the receiver folder /in, with names starting EAFC-.
                assertTrue(f.getString("eafc_file_address").startsWith("/in/EAFC-"));
                assertEquals("{\"status\":\"succeed\"}", f.getString("eafc_response_tag"));
                // Each file row's reqid must appear in a notice body, which links the row to later
                // feedback.
                run.has("\"reqid\":\"" + f.getString("eafc_req_id") + "\"");
            }
            assertEquals("2", tasks().get(101L).getString("eafc_status"));
            Map<String, String> all = new TreeMap<>();
            // Merges every package found under /in, so the check does not depend on which package
            // holds which file.
            for (Path zip : zips(home.resolve("in"))) {
                all.putAll(attachments(unzip(zip), "电子档案/"));
            }
            // Every attachment arrives exactly once across the three packages, keyed
            // volume/bill/file.
            assertEquals(Map.of("50/60/a1.pdf", "invoice A1", "50/60/a2.jpg", "receipt A2", "50/62/c1.pdf", "contract C1",
                "51/61/b1.pdf", "report B1"), all);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            ftp.stop();
        }
    }

    /**
     * SFTP receiver (server type 4) with an empty folder and token wrong, which differs from the
     * tok setting: uploads can succeed while the notice is refused.
     */
    @Test
    void sftpUploadWithRefusedNoticeFailsTheTasks() throws Exception {
        Path home = Files.createDirectories(root.resolve("sftp"));
        int port = freePort();
        // Embedded SSH server on loopback: the host key is generated into root/host.key, password
        // login is allowed only for u/p, and SFTP is rooted at home.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("host.key")));
        sshd.setPasswordAuthenticator((u, p, s) -> "u".equals(u) && "p".equals(p));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
        sshd.start();
        // The known_hosts file written below sits under root/.ssh, so user.home points at root for
        // the run and is restored in finally.
        String home0 = System.getProperty("user.home");
        System.setProperty("user.home", root.toString());
        try {
            // splitting switched on with no size: one package per volume
            String receiver = receiver("4", port, "p", "", "wrong", 0).replace("\"eafc_split_flag\": false", "\"eafc_split_flag\": true");
            // a receiver host missing from ~/.ssh/known_hosts is refused
            HostRun.run(scenario(receiver, "1", true, "tok", TASK));
            // The host-key refusal is recorded as task 100's reason, and nothing reaches the
            // server.
            assertTrue(tasks().get(100L).getString("eafc_reason").contains("reject HostKey"), tasks().get(100L).getString("eafc_reason"));
            assertTrue(zips(home).isEmpty());
            // Trusts the server: one known_hosts line in [host]:port form, holding the public half
            // of the key the server generated.
            Files.createDirectories(root.resolve(".ssh"));
            Files.writeString(root.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + port + " "
                + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
            // The same scenario again, now past the host check.
            HostRun run = HostRun.run(scenario(receiver, "1", true, "tok", TASK));
            run.has("-> failed: invalid apptoken");
            // Both tasks end failed (status 3) with the notice reply in the reason, and no file
            // rows are kept after a refused notice.
            for (JSONObject task : List.of(tasks().get(100L), tasks().get(101L))) {
                assertEquals("3", task.getString("eafc_status"));
                assertTrue(task.getString("eafc_reason").startsWith("通知接口返回错误，详细信息：{\"message\":\"invalid apptoken\""),
                    task.getString("eafc_reason"));
                assertTrue(task.getJSONArray("eafc_entryentity_file").isEmpty());
            }
            // the upload itself went through (default folder /eafc_sftp<date>): the receiver holds both packages
            List<Path> zips = zips(home);
            // Split flag on with size 0 gives one package per volume: two in total.
            assertEquals(2, zips.size());
            // With an empty folder setting, the packages go into a folder whose name begins
            // eafc_sftp.
            assertTrue(zips.get(0).getParent().getFileName().toString().startsWith("eafc_sftp"));
            Map<String, String> all = new TreeMap<>();
            for (Path zip : zips) {
                all.putAll(attachments(unzip(zip), "电子档案/"));
            }
            assertEquals("report B1", all.get("51/61/b1.pdf"));
            // Four attachments: three from volume 50 and b1.pdf from volume 51.
            assertEquals(4, all.size());
        } finally {
            // Put back because the property is JVM-wide.
            System.setProperty("user.home", home0);
            sshd.stop(true);
        }
    }

    /**
     * FTPS needs a trusted certificate, so the first run fails. The certificate is then trusted,
     * and a second run pairs an FTPS receiver with a plain FTP receiver whose password is wrong.
     */
    @Test
    void ftpsUploadsWhileAFailedFtpLoginFailsItsApply() throws Exception {
        Path home = Files.createDirectories(root.resolve("ftps"));
        int port = freePort();
        Path keystore = keystore();
        // One server with explicit TLS, so the same port takes plain FTP logins and FTPS upgrades.
        FtpServer ftp = ftpServer(port, home, keystore);
        try {
            // a certificate the JVM trust store does not hold is refused
            HostRun.run(scenario(receiver("1", port, "p", "/secure", "tok", 0), "1", true, "tok", TASK));
            // Task 100 fails, and the /secure folder is never made.
            assertEquals("3", tasks().get(100L).getString("eafc_status"));
            assertTrue(Files.notExists(home.resolve("secure")));
            // the receiver's certificate imported into the trust store
            KeyStore keys = KeyStore.getInstance(keystore.toFile(), "secret".toCharArray());
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("ftps", keys.getCertificate("ftps"));
            try (OutputStream out = Files.newOutputStream(root.resolve("trust.p12"))) {
                trust.store(out, "secret".toCharArray());
            }
            // JVM-wide trust store settings, cleared in finally.
            System.setProperty("javax.net.ssl.trustStore", root.resolve("trust.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            // loaded once here, before the two uploads start their handshakes together
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).init((KeyStore) null);
            // Receiver 70 (type 1, right password, /secure) serves apply YJSQ_1; receiver 71 (type
            // 2, password bad, /plain) serves YJSQ_2 through apply 91.
            String receivers = "{\"id\": 70, " + receiver("1", port, "p", "/secure", "tok", 0) + "}, {\"id\": 71, "
                + receiver("2", port, "bad", "/plain", "tok", 0) + "}";
            // Dispatches YJSQ_1's task and waits, then dispatches YJSQ_2's.
            HostRun run = HostRun.run(scenario(receivers, "1", true, "tok", TASK + """
                , {"task": "kd.eafc.fm.task.DeliverApplyTask", "params": {"applyNo": "YJSQ_2", "deliverType": "1"}}, {"wait": 60}"""));
            Map<Long, JSONObject> tasks = tasks();
            // Both YJSQ_1 tasks succeed while task 102 of YJSQ_2 fails on login: one apply's
            // failure leaves the other's tasks alone.
            assertEquals("2", tasks.get(100L).getString("eafc_status"));
            assertEquals("2", tasks.get(101L).getString("eafc_status"));
            JSONObject failed = tasks.get(102L);
            assertEquals("3", failed.getString("eafc_status"));
            assertTrue(failed.getString("eafc_reason").startsWith("档案移交异常：FTP登录失败"), failed.getString("eafc_reason"));
            // Two packages in /secure, none in /plain.
            assertEquals(2, zips(home.resolve("secure")).size());
            assertTrue(Files.notExists(home.resolve("plain")));
            // Only the two uploaded packages are noticed; the failed login sends no notice.
            assertEquals(2, run.lines().stream().filter(l -> l.startsWith("receiver: notice")).count());
        } finally {
            // Cleared rather than restored to any earlier values.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            ftp.stop();
        }
    }

    /** The transfer task as the apply's approval dispatches it, on the pre-shaped task rows. */
    private static final String TASK = """
        {"task": "kd.eafc.fm.task.DeliverApplyTask", "params": {"applyNo": "YJSQ_1", "deliverType": "1"}}, {"wait": 60}""";

    /**
     * Builds a receiver's fields without braces, for scenario() or the caller to wrap with an id.
     * Split size 0 turns splitting off and any larger size turns it on; the notice is always on.
     * The escaped quote closes the notice URL string just before the text block ends.
     */
    private String receiver(String serverType, int port, String password, String dir, String token, int split) {
        return """
            "eafc_receive_name": "City Archive", "eafc_transfer_type": "2", "eafc_server_type": "%s",
            "eafc_server_address": "127.0.0.1", "eafc_port": "%d", "eafc_account": "u", "eafc_secret_key": "%s",
            "eafc_dir_path": "%s", "eafc_split_flag": %b, "eafc_split_num": %d, "eafc_notice_flag": true, "eafc_app_id": "eafc",
            "eafc_app_token": "%s", "eafc_notice_url": "http://127.0.0.1:%d/notice\"""".formatted(serverType, port, password,
            dir, split > 0, split, token, receiverPort);
    }

    /**
     * @param receiver receiver 70's fields, or whole receiver objects
     * @param withTasks pre-shaped eafc_deliver_task rows as the apply's approval creates them (otherwise the approval itself runs)
     */
    private String scenario(String receiver, String mode, boolean withTasks, String token, String steps) {
        // Bare fields become receiver 70. Text starting with { is used as it is, so one call can
        // pass several whole receivers.
        String rec = receiver.startsWith("{") ? receiver : "{\"id\": 70, " + receiver + "}";
        // Seeds tasks in status 0: 100 and 101 for YJSQ_1's volumes 50 and 51, and 102 for
        // YJSQ_2's volume 52. The placeholders %1$s and %2$s reuse one shared row body per apply.
        String tasks = !withTasks ? "" : """
            , "eafc_deliver_task": [
              {"id": 100, "eafc_task_no": "YJRW_1", "eafc_volume_relationid": 50, "eafc_entryentity": [{"eafc_relation_id": "60"}, {"eafc_relation_id": "62"}], %1$s},
              {"id": 101, "eafc_task_no": "YJRW_2", "eafc_volume_relationid": 51, "eafc_entryentity": [{"eafc_relation_id": "61"}], %1$s},
              {"id": 102, "eafc_task_no": "YJRW_3", "eafc_volume_relationid": 52, "eafc_entryentity": [{"eafc_relation_id": "63"}], %2$s}]"""
            .formatted(TASK_ROW.formatted("YJSQ_1", mode), TASK_ROW.formatted("YJSQ_2", mode));
        // Placeholder order: file root, download root, notice port, token, three volumes, seven
        // file entries for bills 60, 62, 61 and 63 in that order, receivers, two applies, the
        // optional task array and the steps. Business 40 sits under category 30, which points at
        // archive type 31, and each has its own category code row. Volume 52 belongs to archive
        // org 11, the general archive of apply 91.
        return """
            {"user": 1001, "org": 100,
             "settings": {"fileservice.root": "%s", "eafc.download.root": "%s", "receiver.port": "%d", "receiver.token": "%s"},
             "data": {
              "bos_user": [{"id": 1001, "name": "Li Lei", "number": "u1001"}],
              "eafc_arc_org": [{"id": 10, "number": "A01", "name": "Arc One", "eafc_arcnumber": "AN01", "eafc_general_num": "Q001"}],
              "eafc_book_type": [{"id": 20, "number": "BT1", "name": "Main Book", "eafc_unique_code": "U01"}],
              "eafc_category": [{"id": 31, "name": "Accounting"}, {"id": 30, "name": "Reports", "eafc_archivetype": 31}],
              "eafc_business": [{"id": 40, "number": "BGQC", "name": "Report", "eafc_category": 30, "eafc_archive": 31}],
              "eafc_category_edit": [{"id": 81, "eafc_category": 31, "eafc_category_code": "KJ", "eafc_category_description": "会计"},
                {"id": 82, "eafc_category": 30, "eafc_category_code": "BG", "eafc_category_description": "报告"},
                {"id": 83, "eafc_business": 40, "eafc_category_code": "BGQC", "eafc_category_description": "报告清册"}],
              "eafc_volume": [%s, %s, %s],
              "eafc_base_bill": [
               {"id": 60, "eafc_archivenum": "V1-001", "eafc_file_sign": "Report A", "eafc_business": 40, "eafc_volume_relationid": 50, "eafc_storage_period": "1",
                "eafc_entryfile": [%s, %s, %s]},
               {"id": 62, "eafc_archivenum": "V1-002", "eafc_file_sign": "Contract C", "eafc_business": 40, "eafc_volume_relationid": 50, "eafc_entryfile": [%s]},
               {"id": 61, "eafc_archivenum": "V2-001", "eafc_file_sign": "Report B", "eafc_business": 40, "eafc_volume_relationid": 51, "eafc_entryfile": [%s, %s]},
               {"id": 63, "eafc_archivenum": "V3-001", "eafc_file_sign": "Report B copy", "eafc_business": 40, "eafc_volume_relationid": 52, "eafc_entryfile": [%s]}],
              "eafc_receiver": [%s],
              "eafc_deliver_apply": [%s, %s]%s},
             "steps": [%s]}"""
            .formatted(root.resolve("fs"), root.resolve("dl"), receiverPort, token,
                volume(50, "10"), volume(51, "10"), volume(52, "11"),
                file("a1.pdf", "a1.pdf"), file("a1.pdf", "a1-old.pdf"), file("a2.jpg", "a2.jpg"), file("c1.pdf", "c1.pdf"),
                file("b1.pdf", "b1.pdf"), file("gone.pdf", "gone.pdf"), file("b1.pdf", "b1.pdf"), rec,
                apply(90, "YJSQ_1", 10, 70, mode), apply(91, "YJSQ_2", 11, 71, mode), tasks, steps);
    }

    /**
     * Shared body of a seeded task row: the first placeholder is the apply number, the second the
     * deliver mode.
     */
    private static final String TASK_ROW = """
        "eafc_apply_no": "%s", "eafc_status": "0", "eafc_deliver_type": "1", "eafc_deliver_mode": "%s", "eafc_arcorg": 10,
        "eafc_deliver_user": 1001, "eafc_business": 40, "eafc_book_type": 20""";

    /**
     * arcOrg goes in unquoted, so it lands as a number; the id fills the id, the archive number
     * and the name.
     */
    private static String volume(long id, String arcOrg) {
        return """
            {"id": %d, "eafc_archivenum": "AN01-2024-BG-%d", "eafc_volume_name": "Volume %d", "eafc_year": "2024-01-01",
             "eafc_eafc_business": 40, "eafc_eafc_book_type": 20, "eafc_eafc_storage_period": "1", "eafc_arcorg": %s,
             "eafc_volume_stauts": "8", "eafc_billdatestart": "2024-01-01", "eafc_billdateend": "2024-01-31"}"""
            .formatted(id, id, id, arcOrg);
    }

    /**
     * name is the file name shipped in the package and stored is the file written by put(), so two
     * entries can share a name but differ in content.
     */
    private static String file(String name, String stored) {
        return "{\"eafc_filetype\": 1, \"eafc_filename\": \"" + name + "\", \"eafc_fileurl\": \"/eafc/att/" + stored + "\"}";
    }

    /**
     * The bill number repeats the apply number, and the single category row uses code BGQC, the
     * number of business 40.
     */
    private static String apply(long id, String no, long arcOrg, long receiver, String mode) {
        return """
            {"id": %d, "eafc_apply_no": "%s", "eafc_billno": "%s", "eafc_status": "2", "eafc_deliver_type": "1",
             "eafc_deliver_mode": "%s", "eafc_general_archive": %d, "eafc_creator": 1001, "eafc_deliver_user": 1001,
             "eafc_receiver": %d, "eafc_receiver_org": "City", "eafc_receiver_org_code": "C01", "eafc_receiver_dept": "Dept",
             "eafc_start_time": "2024-01-01", "eafc_end_time": "2024-01-01", "eafc_entryentity": [{"eafc_category_no": "BGQC"}]}"""
            .formatted(id, no, no, mode, arcOrg, receiver);
    }

    /**
     * Stored task rows keyed by id; toMap throws if two rows share an id.
     */
    private static Map<Long, JSONObject> tasks() {
        return HostRun.stored("eafc_deliver_task").stream().map(o -> (JSONObject) o)
            .collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
    }

    private void put(String path, String text) throws IOException {
        // Placed under root/fs/eafc to match the /eafc/ prefix of the file URLs.
        Path file = root.resolve("fs/eafc").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** The zip's entries (name → text); folders left out. */
    static Map<String, String> unzip(Path zip) throws IOException {
        // Sorted by entry name. Names and content are read as UTF-8, which the Chinese entry names
        // need.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip), StandardCharsets.UTF_8)) {
            // Each getNextEntry moves the stream to the next entry, so readAllBytes reads just
            // that entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }

    /** The archives' own files under the folder (eep files left out), keyed by their path below it. */
    private static Map<String, String> attachments(Map<String, String> zip, String folder) {
        Map<String, String> out = new TreeMap<>();
        zip.forEach((k, v) -> {
            // For example, under folder 电子档案/ the entry 电子档案/50/60/a1.pdf becomes 50/60/a1.pdf,
            // while 电子档案/50/60.eep is dropped.
            if (k.startsWith(folder) && !k.endsWith(".eep")) {
                out.put(k.substring(folder.length()), v);
            }
        });
        return out;
    }

    private static List<Path> zips(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Walks nested folders too, and sorts so the order of the zips is the same on every
            // run.
            return walk.filter(p -> p.toString().endsWith(".zip")).sorted().collect(Collectors.toList());
        }
    }

    static int freePort() throws IOException {
        // Port 0 asks the system for any free port; the socket closes on return, so the number is
        // only a hint.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Plain FTP when keystore is null, otherwise explicit TLS on the same listener. It has one
     * user u/p with write rights and the given folder as home. The server is started here, and the
     * caller must stop it.
     */
    private static FtpServer ftpServer(int port, Path home, Path keystore) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        if (keystore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore.toFile());
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("secret");
            ssl.setKeyPassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(false);
        }
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("p");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** A self-signed server key for the FTPS listener, made with the JDK's keytool. */
    private Path keystore() throws Exception {
        Path store = root.resolve("ftps.p12");
        // The keytool of the JVM running the test.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
            "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // The output is drained so the process cannot block on a full pipe before it exits.
        try (InputStream out = p.getInputStream()) {
            out.readAllBytes();
        }
        // A nonzero exit fails the test before any server is built.
        assertEquals(0, p.waitFor());
        assertNotNull(store);
        return store;
    }
}
