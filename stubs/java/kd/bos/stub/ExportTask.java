package kd.bos.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the Cosmic platform's list export task (引出, not Kingdee code), the task a list's export dispatches
 * before it opens the export progress form. Params: {@code entity} (entity number), optional {@code fields}
 * (comma list of header fields; default all). It writes the entity's stored rows into an xlsx in the attachment
 * file service, reporting each row through feedbackProgress (custom data {@code text}, {@code total},
 * {@code complete}, {@code logid}; at the end {@code downloadurl}). Every run writes a {@code bos_exportlog} row.
 * No rows: ends with custom data {@code fail}/{@code failmessage}. A field the entity lacks: the log row gets the
 * reason and the task fails. Setting {@code export.rowDelay} (ms, default 0) slows each row down.
 */
public class ExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String entity = (String) params.get("entity");
        Meta meta = Meta.get(entity);
        if (meta == null) {
            throw new KDBizException("实体不存在：" + entity);
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_exportlog");
        SaveServiceHelper.save(new DynamicObject[] {log});
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("logid", log.getPkValue());
        List<String> fields = new ArrayList<>();
        Object wanted = params.get("fields");
        if (wanted == null) {
            fields.addAll(meta.fields.keySet());
        } else {
            fields.addAll(Arrays.asList(String.valueOf(wanted).split(",")));
        }
        for (String f : fields) {
            if (!"id".equals(f) && meta.fieldType(f) == null) {
                log.set("logs", "引出失败：" + entity + " 没有字段 " + f);
                SaveServiceHelper.save(new DynamicObject[] {log});
                feedbackProgress(0, "", data);
                throw new KDBizException("引出失败：字段不存在 " + f);
            }
        }
        fields.remove("id");
        fields.add(0, "id");
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, String.join(",", fields), null);
        data.put("total", rows.length);
        if (rows.length == 0) {
            data.put("fail", true);
            data.put("failmessage", "没有可引出的数据");
            log.set("logs", "没有可引出的数据");
            SaveServiceHelper.save(new DynamicObject[] {log});
            feedbackProgress(100, "", data);
            return;
        }
        long delay = Long.parseLong(Settings.get("export.rowDelay", "0"));
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(entity);
            Row head = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                head.createCell(c).setCellValue(fields.get(c));
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    Object value = rows[r].get(fields.get(c));
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    row.createCell(c).setCellValue(Fmt.text(value));
                }
                data.put("complete", r + 1);
                data.put("text", "正在引出 " + (r + 1) + "/" + rows.length + " 行");
                feedbackProgress((r + 1) * 100 / (rows.length + 1), "", data);
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            }
            book.write(out);
            String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(entity + ".xlsx",
                    "/export/" + entity + "/" + entity + "_" + taskId + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray())));
            log.set("logs", "引出 " + rows.length + " 行");
            SaveServiceHelper.save(new DynamicObject[] {log});
            data.put("text", "已引出 " + rows.length + " 行");
            data.put("downloadurl", "attachment/download.do?path=" + path);
            feedbackProgress(100, "", data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException("引出被中断");
        }
    }
}
