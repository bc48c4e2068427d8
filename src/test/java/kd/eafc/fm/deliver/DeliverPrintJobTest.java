/*
 * Runs DeliverListPrintPlugin four times on task rows 951–953 and checks the row count and the
 * single printed row each run yields, with codes turned into captions.
 */
package kd.eafc.fm.deliver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.eafc.fm.HostRun;

/**
 * The printed transfer list line of a task — its volume with captions for secrecy and retention; the
 * voucher number range only for voucher (PZ) volumes.
 */
class DeliverPrintJobTest {

    /**
     * P is the opening of one print step; each use appends a datasource and a pk and closes the
     * object.
     */
    static final String P = "{\"print\": \"kd.eafc.fm.formplugin.deliver.DeliverListPrintPlugin\", ";

    @Test
    void printsTheVolumeOfATask() {
        HostRun run = HostRun.run("""
            {"data": {
              "eafc_business": [{"id": 41, "number": "PZ", "name": "凭证"}, {"id": 42, "number": "ZB", "name": "账簿"}],
              "eafc_volume": [
                {"id": 501, "eafc_archivenum": "A01-PZ-1", "eafc_volume_name": "1月凭证", "eafc_filecount": 2, "eafc_eafc_business": 41,
                 "eafc_eafc_encrypt_type": "2", "eafc_eafc_storage_period": "2", "eafc_billnumrange": "记-1~记-2"},
                {"id": 503, "eafc_archivenum": "A01-ZB-1", "eafc_volume_name": "3月账簿", "eafc_eafc_business": 42,
                 "eafc_eafc_storage_period": "3", "eafc_billnumrange": "1~9"}],
              "eafc_deliver_task": [{"id": 951, "eafc_volume_relationid": 501}, {"id": 952, "eafc_volume_relationid": 503},
                                    {"id": 953, "eafc_volume_relationid": 7003}]},
             "steps": [""" + P + "\"datasource\": \"eafc_voulme\", \"pk\": 951}, " + P + "\"datasource\": \"eafc_voulme\", \"pk\": 952}, "
            + P + "\"datasource\": \"eafc_voulme\", \"pk\": 953}, " + P + "\"datasource\": \"eafc_volume\", \"pk\": 951}]}");
        // Datasource eafc_voulme, spelled as the plugin expects, yields one row for tasks 951 and
        // 952. Task 953 points at volume 7003, which is not in the data, and the eafc_volume
        // datasource yields none.
        assertEquals(2, run.lines().stream().filter(l -> l.equals("print: eafc_voulme rows=1")).count());
        // For volume 501, encrypt type "2" shows as 内部 and storage "2" as 30年. Business 41 is PZ,
        // so the bill number range is copied into eafc_desc.
        run.has("print: {\"seq\":1,\"eafc_archivenum\":\"A01-PZ-1\",\"eafc_volume_name\":\"1月凭证\",\"eafc_filecount\":2,"
            + "\"eafc_encrypt_type\":\"内部\",\"eafc_storage_period\":\"30年\",\"eafc_desc\":\"记-1~记-2\"}");
        // Volume 503 is a ZB volume, so it has no eafc_desc. Its missing file count prints as 0,
        // it has no encrypt key because it has no encrypt type, and storage "3" shows as 永久.
        run.has("print: {\"seq\":1,\"eafc_archivenum\":\"A01-ZB-1\",\"eafc_volume_name\":\"3月账簿\",\"eafc_filecount\":0,"
            + "\"eafc_storage_period\":\"永久\"}");
        run.has("print: eafc_voulme rows=0");
        run.has("print: eafc_volume rows=0");
    }
}
