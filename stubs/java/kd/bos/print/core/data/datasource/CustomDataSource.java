package kd.bos.print.core.data.datasource;

/** Stand-in of the Cosmic platform's CustomDataSource (not Kingdee code): a custom print data source of one bill. */
public class CustomDataSource {

    private final String dsName;
    private final Object pkId;

    public CustomDataSource(String dsName, Object pkId) {
        this.dsName = dsName;
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getDsName() {
        return dsName;
    }

    public Object getQueryField() {
        return null;
    }
}
