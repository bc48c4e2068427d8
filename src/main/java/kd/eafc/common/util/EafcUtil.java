/*
 * Helpers for entity metadata, file-service paths, exception text and saving. Field lists come
 * from MainEntityType.getFieldNames and are either merged into an operation's field keys or joined
 * after "id" into a query string. Metadata and combo-item failures are logged, and the result
 * becomes null or an id-only string.
 */
package kd.eafc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 电子档案通用工具：元数据字段、下拉项名称、异常堆栈、文件服务目录、保存。不抛受检异常。
 */
public final class EafcUtil {

    private static final Log log = LogFactory.getLog(EafcUtil.class);

    /** 档案文件在文件服务中的根目录标记 */
    public static final String ARCHIVE_MARK = "eafc";

    private EafcUtil() {
    }

    /** 把实体的全部字段（含分录字段 "分录.字段"）加入操作要加载的字段 */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType entityType) {
        if (e == null || entityType == null) {
            return;
        }
        // The list returned by getFieldKeys is changed in place; the contains check keeps it free
        // of duplicates.
        List<String> keys = e.getFieldKeys();
        for (String field : fieldNames(entityType)) {
            if (!keys.contains(field)) {
                keys.add(field);
            }
        }
    }

    /** 实体全部字段的查询串：id、表头字段、分录字段（"分录.字段"），逗号分隔 */
    public static String getAllFieldSql(String entityNumber) {
        MainEntityType type = null;
        try {
            // If loading fails the error is logged and the returned string is just "id".
            type = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (RuntimeException ex) {
            log.error("取实体元数据失败：" + entityNumber, ex);
        }
        // Insertion order keeps "id" first, and the set drops a field name repeated by the
        // metadata.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        if (type != null) {
            fields.addAll(fieldNames(type));
        }
        return String.join(",", fields);
    }

    private static Set<String> fieldNames(MainEntityType type) {
        Set<String> names = type.getFieldNames();
        // A null name set becomes an empty one, so callers can iterate without a check.
        return names == null ? new LinkedHashSet<>() : names;
    }

    /** 下拉字段某个值的显示名称；未知值返回 null */
    public static String getComboItemProp(String entityNumber, String fieldKey, String value) {
        // The literal text "null" is treated as no value.
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return null;
        }
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            if (type == null) {
                return null;
            }
            Map<String, String> items = type.getComboItems(fieldKey);
            return items == null ? null : items.get(value);
        } catch (RuntimeException ex) {
            log.error("取下拉项失败：" + entityNumber + "." + fieldKey + "=" + value, ex);
            return null;
        }
    }

    /** 异常信息加完整堆栈 */
    public static String collectExceptionStackMsg(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            // The message is written first, followed by the stack trace, which begins with the
            // exception's own toString line.
            pw.println(t.getMessage());
            t.printStackTrace(pw);
        }
        return sw.toString();
    }

    /** 文件服务中某类上传文件的根目录，以 "/" 结尾，位于档案目录 /eafc/ 下 */
    public static String getInvoiceDir(String subDir) {
        // Example: "\invoice\pdf\" becomes "invoice/pdf" and then "/eafc/invoice/pdf/"; null or ""
        // gives "/eafc/".
        String sub = subDir == null ? "" : subDir.replace('\\', '/');
        while (sub.startsWith("/")) {
            sub = sub.substring(1);
        }
        while (sub.endsWith("/")) {
            sub = sub.substring(0, sub.length() - 1);
        }
        return "/" + ARCHIVE_MARK + "/" + (sub.isEmpty() ? "" : sub + "/");
    }

    /** 删除前的安全检查：路径位于档案存储（包含 eafc）才允许删除 */
    public static boolean isArchiveDir(String path) {
        // True when the text contains "eafc" anywhere, for example "/eafc/invoice/a.pdf"; null
        // gives false.
        return path != null && path.contains(ARCHIVE_MARK);
    }

    /** 保存（同 SaveServiceHelper.save） */
    public static void save(List<DynamicObject> objects) {
        // A null or empty list does nothing; otherwise all objects are saved in one call.
        if (objects == null || objects.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }
}
