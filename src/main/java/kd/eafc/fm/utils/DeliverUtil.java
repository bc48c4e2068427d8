/*
 * Groups helpers for a delivery job keyed by batch number, and for building its package files. The
 * cache methods keep per-batch entries in the EAFC cache under fixed key prefixes: a stop flag, a
 * running-task counter, a maximum for that counter, a sleep interval and a processed-item count.
 * addCache and releaseCache move the counter, and canAdd compares it with the maximum. The file
 * methods collect .eep files under a folder and hash them into one sign code, rewrite the
 * signature-result elements of an .eep XML file with a hash of its signed content, and fill Word
 * and Excel templates loaded from the classpath. sendSysMsg posts a notice to users through the
 * message center.
 */
package kd.eafc.fm.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.file.SM3Util;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * 移交工具.
 *
 */
public class DeliverUtil {

    private static Log logger = LogFactory.getLog(DeliverUtil.class);

    /**
     * Each key prefix below is followed by the batch number, so every batch has its own
     * independent cache entries.
     */
    private static final String DELIVER_EXECUTE_CACHE = "deliver_execute_cache_";

    private static final String DELIVER_MAX_EXECUTE = "deliver_max_execute_";
    private static final String DELIVER_DEAL_NUM = "deliver_deal_num_";
    private static final String DELIVER_CLOSE = "deliver_close_";
    private static final String DELIVER_SLEEP_SECONDS = "deliver_sleep_seconds_";

    private static final String YES = "1";

    /**
     * Maps storage period codes 1 to 3 to the display labels returned by storagePeriodMapping; any
     * other code yields null.
     */
    public static final Map<String, String> MAPPING_MAP = new HashMap<String, String>() {{
        put("1", "10年");
        put("2", "30年");
        put("3", "永久");
    }};
    /**
     * Maps the same codes 1 to 3 to short period codes.
     */
    public static final Map<String, String> PERIOD_MAPPING_MAP = new HashMap<String, String>() {{
        put("1", "D10");
        put("2", "D30");
        put("3", "Y");
    }};

    /**
     * Returns true only when the stored flag equals YES; an absent or expired entry, or any other
     * value, means the task keeps running.
     */
    public static boolean isClosed(String batchNo) {
        String isClose = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_CLOSE + batchNo);
        if (StringUtils.equals(isClose, YES)) {
            logger.info("终止移交任务" + batchNo);
            return true;
        }
        return false;
    }

    public static boolean canAdd(String batchNo) {
        String count = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_EXECUTE_CACHE + batchNo);
        // A blank counter means no task has registered yet. Otherwise the counter is compared with
        // getMaxCount: with no maximum stored the default is 20, so a count of 20 still allows
        // adding while 21 does not. A non-numeric stored value makes Long.parseLong throw
        // NumberFormatException.
        return StringUtils.isBlank(count) || Long.parseLong(count) <= getMaxCount(batchNo);
    }

    public static long getMaxCount(String batchNo) {
        String count = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_MAX_EXECUTE + batchNo);
        // Falls back to 20 when putMaxExecuteCount has stored nothing or the entry has expired.
        return StringUtils.isBlank(count) ? 20L : Long.parseLong(count);
    }


    public static long getSleepSeconds(String batchNo) {
        String count = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_SLEEP_SECONDS + batchNo);
        // Defaults to 2 when putSleepSeconds has stored nothing or the entry has expired.
        return StringUtils.isBlank(count) ? 2L : Long.parseLong(count);
    }

    /**
     * 设置状态缓存. 缓存7天
     */
    public static void putCloseFlag(String batchNo, String value) {
        CacheHelper.put(CacheDbEnum.EAFC, DELIVER_CLOSE + batchNo, value, 86400 * 7);
    }

    public static void putMaxExecuteCount(String batchNo, String count) {
        // Stored as a string and later parsed by getMaxCount, so it must be a whole number; it
        // lives for 86400 * 7, the same span as the close flag.
        CacheHelper.put(CacheDbEnum.EAFC, DELIVER_MAX_EXECUTE + batchNo, count, 86400 * 7);
    }

    public static void putSleepSeconds(String batchNo, String sleepSeconds) {
        CacheHelper.put(CacheDbEnum.EAFC, DELIVER_SLEEP_SECONDS + batchNo, sleepSeconds, 86400 * 7);
    }


    public static long addCache(String batchNo) {
        // Increments the per-batch counter read by canAdd, passing 86400 as its lifetime, then
        // logs and returns the value CacheHelper.inc gives back.
        long count = CacheHelper.inc(CacheDbEnum.EAFC, DELIVER_EXECUTE_CACHE + batchNo, 86400);
        logger.info("移交任务正在执行addCache，batchNo： {}，数量：{}", batchNo, count);
        return count;
    }

    public static long releaseCache(String batchNo) {
        // Counterpart of addCache; each addCache should be paired with one releaseCache so that
        // canAdd sees the real number of running tasks.
        long count = CacheHelper.decr(CacheDbEnum.EAFC, DELIVER_EXECUTE_CACHE + batchNo, 86400);
        logger.info("移交任务正在执行releaseCache，batchNo： {}，数量：{}", batchNo, count);
        return count;
    }

    public static void remove(String batchNo) {
        logger.info("移交任务正在执行remove，batchNo： {}", batchNo);
        // Deletes only the running-task counter; the close flag, maximum, sleep value and
        // processed count keep their own entries.
        CacheHelper.remove(CacheDbEnum.EAFC, DELIVER_EXECUTE_CACHE + batchNo);
    }


    public static int getDealNumCache(String batchNo) {
        String count = CacheHelper.get(CacheDbEnum.EAFC, DELIVER_DEAL_NUM + batchNo);
        // An empty or missing entry reads as 0; a non-numeric value makes Integer.valueOf throw.
        return StringUtils.isEmpty(count) ? 0 : Integer.valueOf(count);
    }

    /**
     * 设置处理数量缓存. 缓存1天
     */
    public static void putDealNumCache(int count, String batchNo) {
        CacheHelper.put(CacheDbEnum.EAFC, DELIVER_DEAL_NUM + batchNo, String.valueOf(count), 86400);
    }

    /**
     * 清除处理数量缓存.
     */
    public static void clearDealNumCache(String batchNo) {
        CacheHelper.remove(CacheDbEnum.EAFC, DELIVER_DEAL_NUM + batchNo);
    }


    /**
     * 获得文件md5加密
     *
     * @param file
     */
    public static String getMd5ByFile(File file) {
        // Streams the whole file through MD5 and returns 32 lowercase hex characters. Any failure,
        // such as an unreadable file, is logged and yields an empty string, and the finally block
        // closes the stream in every case.
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return DigestUtils.md5Hex(in);
        } catch (Exception e) {
            logger.error("文件md5加密异常", e);
            return "";
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 获取随机字符串
     * @param num
     * @return
     */
    public static String getRandomStr(int num) {
        // Zero or negative lengths are raised to 1, so the result is never empty.
        num = num <= 0 ? 1 : num;
        String rangeStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        StringBuilder sb = new StringBuilder();
        Random rm = new Random();
        int rangeStrLen = rangeStr.length();
        for(int i = 0; i < num; i++) {
            // Each character is drawn independently and uniformly from the 62 letters and digits,
            // so characters may repeat.
            sb.append(rangeStr.charAt(rm.nextInt(rangeStrLen)));
        }
        return sb.toString();
    }

    /**
     * 生成签名码
     *
     * @param dirPath
     * @return
     */
    public static String getSignCode(String dirPath) {
        // The File returned for dirPath is searched recursively, and every .eep file found goes
        // into the list.
        File dir = FileUtils.createNewFile(dirPath);
        List<File> fileEepList = new ArrayList<>();
        getEepFile(fileEepList, dir);
        String signCode = "";
        // When no .eep file is found, the sign code stays an empty string.
        if (fileEepList != null && fileEepList.size() > 0) {
            // Sorting by name makes the result independent of the order listFiles returns, which
            // the file system does not fix.
            fileSort(fileEepList);
            List<String> fileNameList = fileEepList.stream().map(File::getName).collect(Collectors.toList());
            logger.info("getSignCode排序后：" + fileNameList);
            signCode = createSignCode(fileEepList);
        }
        return signCode;
    }

    /**
     * 根据eep文件列表（已排好序）创建签名码
     *
     * @param fileEepList eep文件列表
     * @return 签名码
     */
    private static String createSignCode(List<File> fileEepList) {
        // Concatenates the hex MD5 of every file in list order, then hashes that string again.
        // Example: two files with digests h1 and h2 give md5Hex(h1 + h2), so swapping their order
        // changes the result. A read failure on any file aborts with an empty string.
        StringBuilder sb = new StringBuilder();
        for (File fileTmp : fileEepList) {
            try (FileInputStream fileInputStream = new FileInputStream(fileTmp)) {
                sb.append(DigestUtils.md5Hex(fileInputStream));
            } catch (Exception e) {
                logger.error("fileInputStream error", e);
                return "";
            }
        }
        try {
            return DigestUtils.md5Hex(sb.toString());
        } catch (Exception e) {
            logger.error("getSignCode error", e);
        }
        return "";
    }

    /**
     * 递归遍历文件里所有eep
     *
     * @param allEepFilesList
     * @param file            待检索文件。若是文件夹则递归遍历；若是eep文件则添加至allEepFilesList列表
     */
    private static void getEepFile(List<File> allEepFilesList, File file) {
        // Directories are walked depth first; a null or empty listing, as for an unreadable
        // folder, is skipped.
        if (file.isDirectory()) {
            File[] filesArr = file.listFiles();
            if (filesArr != null && filesArr.length > 0) {
                for (File fileTmp : filesArr) {
                    getEepFile(allEepFilesList, fileTmp);
                }
            }
        } else {
            String fileName = file.getName();
            // The suffix test is case-sensitive, so a name ending in .EEP is not collected.
            if (fileName.endsWith(".eep")) {
                allEepFilesList.add(file);
            }
        }
    }

    /**
     * 按文件名降序排列。如：[D10,D0,C5]
     *
     * @param fileEepList 多个eep文件
     */
    private static void fileSort(List<File> fileEepList) {
        // Reversed natural String order compares character codes, so D2 comes before D10, and
        // lowercase names come before uppercase ones.
        fileEepList.sort(Comparator.comparing(File::getName).reversed());
    }

    /**
     * 方法根据指定的绝对路径和基础目录的绝对路径来获取相对路径。
     *
     * @param fileAbsolutePath 文件的绝对路径
     * @param baseAbsolutePath 基础目录的绝对路径
     * @return 文件在基础目录下的相对路径
     */
    public static String getRelativePath(String fileAbsolutePath, String baseAbsolutePath) {
        // 创建表示根目录和文件的Path对象
        Path rootDirectory = Paths.get(baseAbsolutePath);
        // Paths.relativize needs both paths to be of the same kind, both absolute or both
        // relative, or it throws IllegalArgumentException. The separator in the result follows the
        // platform.
        Path filePath = Paths.get(fileAbsolutePath);
        // 使用Path类的relativize方法获取相对路径
        return rootDirectory.relativize(filePath).toString();
    }

    /**
     * 方法根据指定的绝对路径和基础目录的绝对路径来获取类UNIX系统的相对路径。
     *
     * @param fileAbsolutePath 文件的绝对路径
     * @param baseAbsolutePath 基础目录的绝对路径
     * @return 文件在基础目录下的相对路径
     */
    public static String getUnixRelativePath(String fileAbsolutePath, String baseAbsolutePath) {
        // Example: base /data/pkg and file /data/pkg/sub/a.eep give sub/a.eep, which becomes
        // /sub/a.eep. On Windows, sub\a.eep first has its backslashes turned into slashes.
        String path = getRelativePath(fileAbsolutePath, baseAbsolutePath);
        String unixPath = path.replace("\\", "/");
        if (!unixPath.startsWith("/")) {
            unixPath = "/" + unixPath;
        }
        return unixPath;
    }

    /**
     * 关闭外部实体与外部DTD的加载.
     */
    private static void disableExternalEntities(SAXReader reader) throws SAXException {
        // Must be applied before read, so that DOCTYPE declarations load no external entities or
        // DTDs while parsing. An unsupported feature raises SAXException, which the callers catch
        // as a general failure.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * 获取文件中目录文件的数据.
     * @param file
     * @return
     */

    public static String getSignatureDataByLiangZiWeiYe(File file){
        // Returns the concatenated, whitespace-free text below the first 目录文件 element in the erm
        // namespace. It returns an empty string if that element is missing or parsing fails.
        try {
            // 1. 创建SAXReader对象
            SAXReader eepReader = new SAXReader();
            disableExternalEntities(eepReader);
            // 2. 读取XML文件
            Document eepDoc = eepReader.read(file);

            // 3. 设置命名空间
            Map<String, String> namespaceURIs = new HashMap<>();
            // The erm prefix used in the XPath must be bound here; without this mapping the query
            // would not match the namespaced elements.
            namespaceURIs.put("erm", "http://www.saac.gov.cn/standards/ERM/encapsulation");

            // 4. 使用XPath定位“目录文件”元素，并设置命名空间
            XPath signXPath = DocumentHelper.createXPath("//erm:目录文件");
            signXPath.setNamespaceURIs(namespaceURIs);
            // selectSingleNode takes the first match in document order; the cast assumes the
            // expression only matches elements.
            Element signElement = (Element) signXPath.selectSingleNode(eepDoc);

            if (signElement == null) {
                logger.error("未找到“目录文件”标签。");
                return "";
            }

            // 5. 获取“目录文件”的全部内容并删除空格
            StringBuilder signContentBuilder = new StringBuilder();
            extractTextRecursively(signElement, signContentBuilder);
            // Removing all whitespace makes the result independent of indentation and line breaks
            // in the file.
            return signContentBuilder.toString().replaceAll("\\s+", "");
        } catch (Exception e) {
            logger.error("getSignatureData error", e);
        }
        return "";
    }

    /**
     * 使用SM3的签名算法.
     * @param file
     * @return
     */
    public static Boolean updateSignResultByLiangZiWeiYe(File file) {

        // Same flow as updateSignResult, except that each signature result is set to SM3Util.hash
        // of the signed content instead of its MD5 hex.
        FileOutputStream fos = null;
        XMLWriter writer = null;
        try {
            // 1. 创建SAXReader对象
            SAXReader eepReader = new SAXReader();
            disableExternalEntities(eepReader);
            // 2. 读取XML文件
            Document eepDoc = eepReader.read(file);

            // 3. 设置命名空间
            Map<String, String> namespaceURIs = new HashMap<>();
            namespaceURIs.put("erm", "http://www.saac.gov.cn/standards/ERM/encapsulation");

            // 4. 使用XPath定位“被签名对象”元素，并设置命名空间
            XPath signXPath = DocumentHelper.createXPath("//erm:被签名对象");
            signXPath.setNamespaceURIs(namespaceURIs);
            Element signElement = (Element) signXPath.selectSingleNode(eepDoc);

            // This return happens before the output stream is opened, so the file on disk is left
            // unchanged.
            if (signElement == null) {
                logger.error("未找到“被签名对象”标签。");
                return false;
            }

            // 5. 获取“被签名对象”的全部内容并删除空格
            StringBuilder signContentBuilder = new StringBuilder();
            extractTextRecursively(signElement, signContentBuilder);
            String signContent = signContentBuilder.toString().replaceAll("\\s+", "");

            // 6. 使用XPath搜索签名结果
            XPath resultXPath = DocumentHelper
                    .createXPath("//erm:电子签名块/erm:电子签名/erm:签名结果");
            resultXPath.setNamespaceURIs(namespaceURIs);
            // Every matching 签名结果 element, under any 电子签名 of any 电子签名块, gets the same hash. With
            // zero matches the file is still rewritten.
            List<Node> nodes = resultXPath.selectNodes(eepDoc);

            // 遍历签名结果
            for (Node node : nodes) {
                if (node instanceof Element) {
                    Element signResult = (Element) node;
                    // 计算并更新签名结果
                    signResult.setText(SM3Util.hash(signContent));
                }
            }

            // 8. 将修改后的DOM树写回原XML文件
            fos = new FileOutputStream(file);
            // Opening the output truncates the file parsed above, and the whole document is
            // written back pretty-printed. Because the hashed content ignores whitespace, the new
            // layout does not change the hash a later run computes.
            writer = new XMLWriter(fos,
                    OutputFormat.createPrettyPrint());
            writer.write(eepDoc);
            return true;
        } catch (Exception e) {
            logger.error("updateSignResult error", e);
            return false;
        } finally {
            // Closing the writer flushes its buffered output, and a close failure is only logged.
            // closeQuietly then covers the case where the writer was never created.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                logger.error("Failed to close XMLWriter", e);
            }
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * 更新签名结果. 返回true执行成功，返回false执行失败
     *
     * @param eepFile
     * @return
     */
    public static Boolean updateSignResult(File eepFile) {

        // Reads eepFile, hashes the text under the first 被签名对象 element, stores that MD5 hex in
        // every signature-result element, and writes the document back over the same file. It logs
        // and returns false when the element is missing or any step throws.
        FileOutputStream fos = null;
        XMLWriter writer = null;
        try {
            // 1. 创建SAXReader对象
            SAXReader eepReader = new SAXReader();
            disableExternalEntities(eepReader);
            // 2. 读取XML文件
            Document eepDoc = eepReader.read(eepFile);

            // 3. 设置命名空间
            Map<String, String> namespaceURIs = new HashMap<>();
            namespaceURIs.put("erm", "http://www.saac.gov.cn/standards/ERM/encapsulation");

            // 4. 使用XPath定位“被签名对象”元素，并设置命名空间
            XPath signXPath = DocumentHelper.createXPath("//erm:被签名对象");
            signXPath.setNamespaceURIs(namespaceURIs);
            Element signElement = (Element) signXPath.selectSingleNode(eepDoc);

            if (signElement == null) {
                logger.error("未找到“被签名对象”标签。");
                return false;
            }

            // 5. 获取“被签名对象”的全部内容并删除空格
            StringBuilder signContentBuilder = new StringBuilder();
            extractTextRecursively(signElement, signContentBuilder);
            // Example: signed content <a> x </a><b>y z</b> yields x and y z, which are joined and
            // stripped to xyz before hashing.
            String signContent = signContentBuilder.toString().replaceAll("\\s+", "");

            // 6. 使用XPath搜索签名结果
            XPath resultXPath = DocumentHelper
                    .createXPath("//erm:电子签名块/erm:电子签名/erm:签名结果");
            resultXPath.setNamespaceURIs(namespaceURIs);
            List<Node> nodes = resultXPath.selectNodes(eepDoc);

            // 遍历签名结果
            for (Node node : nodes) {
                if (node instanceof Element) {
                    Element signResult = (Element) node;
                    // 计算并更新签名结果
                    signResult.setText(DigestUtils.md5Hex(signContent));
                }
            }

            // 8. 将修改后的DOM树写回原XML文件
            fos = new FileOutputStream(eepFile);
            writer = new XMLWriter(fos,
                    OutputFormat.createPrettyPrint());
            writer.write(eepDoc);
            return true;
        } catch (Exception e) {
            logger.error("updateSignResult error", e);
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                logger.error("Failed to close XMLWriter", e);
            }
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * 该方法递归遍历给定的XML元素，并将其所有子元素的文本内容追加到提供的StringBuilder对象中。
     * 它遍历所有层级的子元素，并提取它们的文本内容，不包括任何属性。
     *
     * @param element
     * @param builder
     */
    private static void extractTextRecursively(Element element, StringBuilder builder) {
        // 遍历当前节点的所有子节点
        Iterator<Element> it = element.elementIterator();
        // Appends in document pre-order: each child's own trimmed text, then its descendants.
        // Neither the text of the element itself nor any attribute is included. Example:
        // <a><b>x<c>y</c></b><d>z</d></a> called on a gives xyz.
        while (it.hasNext()) {
            Element child = it.next();

            // 将子节点的文本内容拼接到StringBuilder
            builder.append(child.getTextTrim());

            // 递归处理子节点的子节点
            extractTextRecursively(child, builder);
        }
    }

    /**
     * 根据文件名获取文件的扩展名。
     *
     * @param fileName 文件名（路径）
     * @return 小写的文件扩展名（例如，"txt", "jpg"），如果文件名无效则返回空字符串
     */
    public static String getFileExtension(String fileName) {
        // 检查文件名不为null且包含"."
        if (fileName != null && fileName.lastIndexOf(".") != -1) {
            // 使用字符串的lastIndexOf方法找到最后一个点的位置，并截取后面的部分作为扩展名
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            // 将扩展名转换为小写
            return extension.toLowerCase();
        } else {
            // 文件名无效，返回空字符串
            return "";
        }
    }

    /**
     * 解析文件路径，返回其中的文件名。
     *
     * @param filePath 文件路径，可以是绝对路径或相对路径
     * @return 文件名
     */
    public static String extractFileName(String filePath) {
        // Example: /data/pkg/a.eep gives a.eep; Paths drops a trailing separator, so /data/pkg/
        // gives pkg.
        return Paths.get(filePath).getFileName().toString();
    }

    /**
     * 截断字符串至指定长度
     *
     * @param str 原始字符串
     * @param n   截断长度
     * @return 截断后的字符串，若原始字符串长度不足则返回原字符串
     */
    public static String truncateString(String str, int n) {
        // A null string is returned as null. When the string is non-empty, n must not be negative,
        // because substring rejects a negative end index.
        if (str != null && str.length() > n) {
            return str.substring(0, n);
        }
        return str;
    }

    /**
     * 将字节数转换为KB，并返回Long类型的KB数
     *
     * @param bytes 待转换的字节数
     * @return 换算后的KB数，向上取整
     */
    public static Long bytesToKb(long bytes) {
        // Dividing with scale 0 and RoundingMode.UP rounds any remainder up: 1 byte gives 1, 1024
        // gives 1 and 1025 gives 2.
        if (bytes == 0) {
            return 0L;
        }
        // 使用BigDecimal进行精确计算和向上取整
        BigDecimal kb = new BigDecimal(bytes).divide(new BigDecimal(1024), 0, RoundingMode.UP);

        // 返回整数部分的值
        return kb.longValue();
    }

    /**
     * 处理编研成果单的文档.
     *
     * @param srcFilePath  编研成果单模板文档
     * @param destFilePath 生成后的编研成果单路径
     * @param fileSize     总文件大小
     * @param fileAmount   总文件数
     * @param volAmount    总卷数
     * @throws Exception e
     */

    public static void handleEditDoc(String srcFilePath, String destFilePath, String fileSize, String fileAmount,
                                     String volAmount) throws Exception {
        // The template is read from the classpath and the result goes to a file path;
        // try-with-resources closes both streams.
        try (InputStream fis = DeliverUtil.class.getResourceAsStream(srcFilePath);
             OutputStream fos = new FileOutputStream(destFilePath)) {
            XWPFDocument document = new XWPFDocument(fis);

            // Covers body paragraphs and the paragraphs inside cells of top-level tables; tables
            // nested in cells, headers and footers are not visited.
            Stream.concat(
                            document.getParagraphs().stream(),
                            document.getTables().stream()
                                    .flatMap(table -> table.getRows().stream())
                                    .flatMap(row -> row.getTableCells().stream())
                                    .flatMap(cell -> cell.getParagraphs().stream())
                    )
                    .forEach(paragraph -> replacePlaceholders(paragraph, fileSize, fileAmount, volAmount));
            document.write(fos);
        }
    }

    private static void replacePlaceholders(XWPFParagraph paragraph, String fileSize, String fileAmount, String volAmount) {
        paragraph.getRuns().forEach(run -> {
            // A placeholder is replaced only when it lies whole inside the first text segment of
            // one run.
            String text = run.getText(0);
            if (StringUtils.isNotBlank(text)) {
                // Literal replacements in sequence: the token fileSize becomes the fileSize
                // argument, and likewise for the others, at every occurrence in that segment.
                text = text.replace("fileAmount", fileAmount)
                        .replace("fileSize", fileSize)
                        .replace("volAmount", volAmount);
                run.setText(text, 0);
            }
        });
    }

    public static String storagePeriodMapping(String storagePeriod) {
        return MAPPING_MAP.get(storagePeriod);
    }

    /**
     * 构建分类编号.
     *
     * @param archiveTypeNumber
     * @param storagePeriod
     * @return
     */
    public static String buildCategoryNumber(String archiveTypeNumber, String categoryTypeNumber,
                                             String businessTypeNumber, String year, String uniqueCode, String storagePeriod) {
        // Example: A, empty, B, Y1, null and D10 give A·B·Y1·D10; empty and null parts are skipped
        // without leaving double separators.
        StringBuilder sb = new StringBuilder();
        appendIfNotEmpty(sb, archiveTypeNumber);
        appendIfNotEmpty(sb, categoryTypeNumber);
        appendIfNotEmpty(sb, businessTypeNumber);
        appendIfNotEmpty(sb, year);
        appendIfNotEmpty(sb, uniqueCode);
        appendIfNotEmpty(sb, storagePeriod);
        return sb.toString();
    }

    public static void appendIfNotEmpty(StringBuilder sb, String value) {
        if (StringUtils.isNotEmpty(value)) {
            // The separator goes only between values, never before the first one.
            if (sb.length() > 0) {
                sb.append("·");
            }
            sb.append(value);
        }
    }

    public static void fillXlsxFile(String registerPath, String templatePath, List<Map<String, String>> list) throws Exception {
        // The template comes from the classpath and is changed only in memory; the result is
        // written to registerPath.
        try (Workbook workbook = WorkbookFactory.create(DeliverUtil.class.getResourceAsStream(templatePath))) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> titleToColumnIndex = new HashMap<>();
            // 第二行是标题 遍历第二行
            Row headerRow = sheet.getRow(1);
            for (int i = 0; i < headerRow.getLastCellNum(); i++) {
                Cell headerCell = headerRow.getCell(i);
                String headerTitle = headerCell.getStringCellValue();
                titleToColumnIndex.put(headerTitle, i);
            }
            // 第3行为待填充数据的起始行
            int rowIndex = 2;
            // Each map fills one row, starting at the third row. Existing template rows are reused
            // so their formatting stays, and missing rows are created.
            for (Map<String, String> data: list) {
                // rowIndex is advanced in this same expression, so createRow uses rowIndex - 1 to
                // target the same row.
                Row row = sheet.getRow(rowIndex++);
                if (row == null) {
                    row = sheet.createRow(rowIndex - 1);
                }
                for (Map.Entry<String, String> entry: data.entrySet()) {
                    // Each key must be a header title, because the column index comes from that
                    // lookup. The value is written as a string cell, so numbers arrive as text.
                    Cell cell = row.getCell(titleToColumnIndex.get(entry.getKey()));
                    if (cell == null) {
                        cell = row.createCell(titleToColumnIndex.get(entry.getKey()));
                    }
                    cell.setCellValue(entry.getValue());
                }
            }
            // 写入文件
            try (FileOutputStream fileOut = new FileOutputStream(registerPath)) {
                workbook.write(fileOut);
            }
        }
    }

    /**
     * 发送云消息至指定用户.
     *
     * @param title 标题
     * @param userIds 接收者
     * @param content 内容
     * @return boolean
     */
    public static boolean sendSysMsg(String title, List<Long> userIds, String content) {
        logger.info("DeliverUtil sendSysMsg userIds={}, content={}", JSONObject.toJSONString(userIds), content);
        // Builds a message of type message with a fixed sender name and tag; only the title,
        // recipients and content vary.
        MessageInfo message = new MessageInfo();
        message.setType("message");
        message.setTitle(title);
        message.setUserIds(userIds);
        message.setSenderName("电子档案云消息");
        message.setTag("重要,必读");
        message.setContent(content);
        Long msgId = MessageCenterServiceHelper.sendMessage(message);
        logger.info("DeliverUtil sendSysMsg msgId={}", msgId);
        // A null or zero id from the message center counts as failure.
        if (msgId == null || msgId == 0) {
            return false;
        } else {
            return true;
        }
    }
}
