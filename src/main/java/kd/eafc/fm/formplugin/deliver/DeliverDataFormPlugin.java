/*
 * Shows the deliver apply list as tabs, one per status, and embeds a "bos_list" view of
 * "eafc_deliver_apply" inside each tab page. The page cache stores each embedded list's page id
 * under FORM_PAGEID_CACHE plus the tab key. On a tab's first selection, tabSelected opens the list
 * with a status filter from TAB_STATUS_MAP and saves the page id. On later selections it finds the
 * live view through that id and refreshes it with refreshCurrentTab. When an embedded list closes
 * and returns "close", closedCallBack closes this container as well.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * @Description 实物档案管理- 档案移交申请单列表容器插件
 **/
public class DeliverDataFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {

    /**
     * Prefix of the page cache key for each embedded list; for example, tab "eafc_tabpageap1" is
     * stored under "page_id_cacheeafc_tabpageap1".
     */
    public static final String FORM_PAGEID_CACHE = "page_id_cache";


    /**
     * Maps each tab page key to the "eafc_status" value its list filters on; a tab key missing
     * from the map yields null.
     */
    public static final Map<String, String> TAB_STATUS_MAP = new HashMap<String, String>() {
        {
            put("eafc_tabpageap", EafcDeliverApplyConstant.Status.STATUS_1.getValue());  //待申请
            put("eafc_tabpageap1", EafcDeliverApplyConstant.Status.STATUS_2.getValue()); //已申请
            put("eafc_tabpageap11", EafcDeliverApplyConstant.Status.STATUS_3.getValue());  //已归档
        }
    };


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, tabSelected is never called for clicks on the tab container.
        final Tab tab = this.getControl("eafc_tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * @Description 对弹窗不做监听
     **/
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("eafc_tabap");
        tab.activeTab("eafc_tabpageap"); //默认选中待申请页签
    }


    //点击页签
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // A missing entry means this tab has not opened its list yet in this page cache.
        String pageId = getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);
        IFormView view = getView().getView(pageId);
        // A live view means the list was already embedded, so it is refreshed rather than opened a
        // second time.
        if (null != view) {
            Tab tab = this.getControl("eafc_tabap");
            // Activating first matters because refreshCurrentTab reads the tab's current key to
            // pick the page to refresh.
            tab.activeTab(tabKey);
            refreshCurrentTab();
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_deliver_apply");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        // The target key is the tab page key, so the list renders inside the selected tab page.
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("eafc_status", "=", TAB_STATUS_MAP.get(tabKey)));
        lsp.setListFilterParameter(listFilterParameter);

        // The status is also carried as a custom parameter on the embedded list's show parameter.
        lsp.setCustomParam("eafc_status", TAB_STATUS_MAP.get(tabKey));
        // The "deliverList" key sends the embedded list's close back to closedCallBack below.
        lsp.setCloseCallBack(new CloseCallBack(this, "deliverList"));  //设置弹窗的回调信息
        getView().showForm(lsp);
        // The page id is saved after showForm, so the next selection of this tab finds the view
        // instead of embedding another list.
        getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }


    /**
     * @param closedCallBackEvent
     * @Description 回调事件，返回 close 时关闭当前页面
     **/
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The cast expects a String; other return data would throw ClassCastException here.
        String returnData = (String) closedCallBackEvent.getReturnData();
        if (returnData.equals("close")) {
            this.getView().close();
        }

    }

    /**
     * @Description 刷新当前选项卡的数据
     **/
    private void refreshCurrentTab() {
        Tab tab = this.getControl("eafc_tabap");
        String currentTab = tab.getCurrentTab();
        // The cache key is built the same way as in tabSelected, so both methods find the same
        // page.
        String pageId = getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView view = getView().getView(pageId);
        if (null != view) {
            view.updateView();
            // Sending the form action through this view pushes the child view's updated state to
            // the client.
            getView().sendFormAction(view);
            return;
        }
        // If the cached page is gone, the list is embedded again and its new page id replaces the
        // old one.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_deliver_apply");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(currentTab);
        lsp.setShowTitle(false);
        lsp.setCustomParam("eafc_status", TAB_STATUS_MAP.get(currentTab));
        lsp.setCloseCallBack(new CloseCallBack(this, "deliverList"));  //设置弹窗的回调信息
        getView().showForm(lsp);
        getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());


    }

}
