package kd.eafc.fm.service;

/**
 * getInstance builds a new instance on every call, never a shared one.
 */
public class BillDeliverService {

    public static BillDeliverService getInstance() {
        return new BillDeliverService();
    }

    public void execute(String scopeNo){

    }
}
