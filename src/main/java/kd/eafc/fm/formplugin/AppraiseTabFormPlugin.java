/*
 * Hosts the appraisal information list in a tab control with three tab pages, each showing the
 * same list filtered by the bill status mapped to that page. The first time a tab is selected, the
 * list opens inside it and its page id is stored in the page cache under a per-tab key. Later
 * selections find that page through the cache and refresh it instead of opening it again. The
 * status is also passed to the list as the billstatus parameter, and when an embedded list closes
 * and returns "close", this form closes too.
 */
package kd.eafc.fm.formplugin;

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
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

public class AppraiseTabFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {

    /**
     * Joined with a tab key, this prefix forms the page cache key that holds the page id of the
     * list shown in that tab.
     */
    public static final String FORM_PAGEID_CACHE = "appraise_page_id_cache";

    /**
     * Maps each tab page key to its bill status; a tab key not listed here maps to null.
     */
    public static final Map<String,String> TAB_STATUS_MAP = new HashMap<String,String>() {{
        put("fpy_tabpageap", EafcAppraiseInfoConstant.Billstatus.VAR_A.getValue());
        put("fpy_tabpageap1",EafcAppraiseInfoConstant.Billstatus.VAR_B.getValue());
        put("fpy_tabpageap2",EafcAppraiseInfoConstant.Billstatus.VAR_C.getValue());
    }};

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // A missing or stale page id yields no view, so the code falls through to opening a new
        // list.
        String pageId =this.getView().getPageCache().get(FORM_PAGEID_CACHE+tabKey);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            Tab tab = this.getControl("fpy_tabap");
            tab.activeTab(tabKey);
            // 刷新当前页
            this.refreshCurrentTab();
        } else// 打开列表
        {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("eafc_appraise_info");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.getOpenStyle().setTargetKey(tabKey);
            lsp.setShowTitle(false);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // The filter limits rows to this tab's status. The same status is also passed as a
            // custom parameter so the list can hide buttons that don't fit it.
            listFilterParameter.setFilter(new QFilter("billstatus","=",TAB_STATUS_MAP.get(tabKey)));
            lsp.setListFilterParameter(listFilterParameter);
            lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(tabKey));
            // The callback key lets closedCallBack here receive whatever the list returns when it
            // closes.
            lsp.setCloseCallBack(new CloseCallBack(this,"appraiseList"));
            this.getView().showForm(lsp);
            // 缓存当前id
            this.getView().getPageCache().put(FORM_PAGEID_CACHE+tabKey, lsp.getPageId());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        // Opens the form on the first tab page.
        tab.activeTab("fpy_tabpageap");
    }

    /* 子列表返回 close 时关闭当前页面 */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 异常情况判空处理，parameter 至少应该是字符串 close
        if(closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // The return data is cast to String; the list plugin returns "close" from its
        // beforeClosed.
        String returnData = (String)closedCallBackEvent.getReturnData() ;
        if(returnData.equals("close")){
            this.getView().close();
        }
    }

    private void refreshCurrentTab() {
        // 获取当前页签
        String currentTab = ((Tab)this.getControl("fpy_tabap")).getCurrentTab();
        String pageId =this.getView().getPageCache().get(FORM_PAGEID_CACHE+currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            // The child view is updated, and sendFormAction then passes its pending actions on
            // through this view so the refresh reaches the page.
            view.updateView();
            this.getView().sendFormAction(view);
        } else {
            // When the current tab has no open list, one is reopened in the tab with the status
            // parameter, and its page id is cached again.
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("eafc_appraise_info");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.getOpenStyle().setTargetKey(currentTab);
            lsp.setShowTitle(false);
            //传递单据状态供列表控制按钮显示
            lsp.setCustomParam("billstatus", TAB_STATUS_MAP.get(currentTab));
            lsp.setCloseCallBack(new CloseCallBack(this,"appraiseList"));
            this.getView().showForm(lsp);
            this.getView().getPageCache().put(FORM_PAGEID_CACHE+currentTab, lsp.getPageId());
        }
    }

}
