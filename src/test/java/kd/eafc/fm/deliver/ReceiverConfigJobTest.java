/*
 * Fills three receiver forms, one for each transfer type. Each form's first save leaves out a
 * field that its type requires and is cancelled; the save after that field is set is stored.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.eafc.fm.HostRun;

/**
 * Receivers — numbered JS_, and the save refused while what the transfer type needs is missing.
 */
class ReceiverConfigJobTest {

    @Test
    void receiverNeedsWhatItsTransferTypeUses() {
        // Type 2 needs server type, name and address; type 1 needs both APIs, and its first save
        // has only the deliver API; type 3 needs the custom class.
        HostRun run = HostRun.run("""
            {"steps": [
               {"open": "eafc_receiver"}, {"set": "eafc_receive_name", "value": "档案馆"},
               {"set": "eafc_transfer_type", "value": "2"}, {"set": "eafc_server_type", "value": "4"},
               {"set": "eafc_server_name", "value": "sftp"}, {"op": "save"},
               {"set": "eafc_server_address", "value": "127.0.0.1"}, {"op": "save"},
               {"open": "eafc_receiver"}, {"set": "eafc_transfer_type", "value": "1"},
               {"set": "eafc_deliver_api", "value": "/deliver"}, {"op": "save"},
               {"set": "eafc_merge_api", "value": "/merge"}, {"op": "save"},
               {"open": "eafc_receiver"}, {"set": "eafc_transfer_type", "value": "3"}, {"op": "save"},
               {"set": "eafc_customize_class", "value": "com.example.Receive"}, {"op": "save"}]}""");
        run.has("error: 文件服务器类型、名称、地址不能为空");
        run.has("error: 移交信息包接口和合并压缩包接口不能为空");
        run.has("error: 自定义实现类不能为空");
        // One cancelled save per form; the three later saves give the three stored rows.
        assertEquals(3, run.lines().stream().filter(l -> l.equals("op: save cancelled")).count());
        JSONArray stored = HostRun.stored("eafc_receiver");
        assertEquals(3, stored.size());
        String no = stored.getJSONObject(0).getString("eafc_receive_no");
        assertTrue(no.matches("JS_\\d{11}"), no);
        // substring(11) takes the last three digits and substring(0, 11) the rest. For
        // JS_12345678005, n is 5, and the next rows must be JS_12345678006 and JS_12345678007.
        long n = Long.parseLong(no.substring(11));
        for (int i = 1; i < 3; i++) {
            assertEquals(no.substring(0, 11) + String.format("%03d", n + i), stored.getJSONObject(i).getString("eafc_receive_no"));
        }
        assertEquals("127.0.0.1", stored.getJSONObject(0).getString("eafc_server_address"));
        assertEquals("com.example.Receive", stored.getJSONObject(2).getString("eafc_customize_class"));
    }
}
