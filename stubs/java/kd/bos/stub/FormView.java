package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Part of the stand-in of the Cosmic platform (not Kingdee code): an open page (form, bill or report; lists are
 * {@link ListView}) with its model, plug-ins (from the metadata's formPlugins / listPlugins), page cache, controls
 * and custom parameters. Open pages are kept by page id; the last one opened and still open is the "current" one
 * the runner's steps act on. Everything a user would see is printed through {@link Out}.
 */
public class FormView implements IFormView {

    private static final Map<String, FormView> OPEN = new LinkedHashMap<>();
    private static int counter;

    protected final String pageId;
    protected final String formId;
    protected final String entityId;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final Meta meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected Model model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private Object returnData;
    private boolean closing;
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    protected FormView(String pageId, String formId, String entityId, FormShowParameter param, FormView parent, Meta meta) {
        this.pageId = pageId;
        this.formId = formId;
        this.entityId = entityId;
        this.param = param;
        this.parent = parent;
        this.meta = meta;
    }

    // ---------------------------------------------------------------- registry

    /** Forgets every page (a new run). */
    public static synchronized void reset() {
        OPEN.clear();
        counter = 0;
    }

    /** The last page opened that is still open, or null. */
    public static synchronized FormView current() {
        FormView last = null;
        for (FormView v : OPEN.values()) {
            last = v;
        }
        return last;
    }

    /** The open pages, latest first. */
    public static synchronized List<FormView> openViews() {
        List<FormView> list = new ArrayList<>(OPEN.values());
        Collections.reverse(list);
        return list;
    }

    public static boolean isClosed(IFormView view) {
        return !(view instanceof FormView) || ((FormView) view).closed;
    }

    /**
     * Shows a form: a list ("bos_list" or a ListShowParameter with a billFormId), a bill by pk (BillShowParameter
     * with a pk) or a new form. Gives the parameter its page id, asks the plug-ins' preOpenForm (a refusal prints a
     * "licence" line and nothing opens), prints a "form" line and fires the open events in the platform's order.
     * Returns the view, or null when it did not open.
     */
    public static FormView open(FormShowParameter p, FormView parent) {
        String formId = p.getFormId();
        String billFormId = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        boolean isList = "bos_list".equals(formId) || billFormId != null;
        String entity = isList ? (billFormId != null ? billFormId : formId) : formId;
        Meta meta = entity == null ? null : Meta.get(entity);
        String pageId;
        synchronized (FormView.class) {
            pageId = "page-" + (++counter);
        }
        p.setPageId(pageId);
        if (p.getServiceAppId() == null && meta != null) {
            p.setServiceAppId(meta.app);
        }
        FormView view = isList ? new ListView(pageId, formId, entity, p, parent, meta)
                : new FormView(pageId, formId, entity, p, parent, meta);
        List<String> names = meta == null ? null : (isList ? meta.listPlugins : meta.formPlugins);
        if (names != null) {
            for (String name : names) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Fmt.newInstance(name);
                plugin.setView(view);
                view.plugins.add(plugin);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.preOpenForm(pre);
            if (pre.isCancel()) {
                String message = pre.getCancelMessage();
                Out.line("licence", (message != null ? message : view.label() + " refused to open") + " ("
                        + view.label() + (p.getCaption() != null ? " \"" + p.getCaption() + "\"" : "")
                        + " params=" + Fmt.json(p.getCustomParams()) + ")");
                return null;
            }
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject data;
        if (pk != null && !isList) {
            data = BusinessDataServiceHelper.loadSingle(Fmt.pk(pk), entity);
            if (data == null) {
                Out.line("error", entity + " " + pk + " not found");
                return null;
            }
        } else if (meta != null && !isList) {
            data = BusinessDataServiceHelper.newDynamicObject(entity);
        } else {
            data = new DynamicObject();
        }
        view.model = new Model(isList ? null : meta, data);
        if (pk == null && meta != null && !isList) {
            view.platformDefaults();
        }
        synchronized (FormView.class) {
            OPEN.put(pageId, view);
        }
        StringBuilder line = new StringBuilder(view.label());
        if (pk != null) {
            line.append(" pk=").append(pk);
        }
        line.append(" page=").append(pageId);
        if (p.getOpenStyle().getShowType() != null) {
            line.append(' ').append(p.getOpenStyle().getShowType());
        }
        if (p.getCaption() != null) {
            line.append(" \"").append(p.getCaption()).append('"');
        }
        Out.line("form", line);
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.registerListener(e);
        }
        if (pk == null) {
            for (AbstractFormPlugin plugin : view.alive()) {
                plugin.afterCreateNewData(e);
            }
        }
        if (isList) {
            for (AbstractFormPlugin plugin : view.alive()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).filterContainerInit(new FilterContainerInitArgs(view));
                }
            }
        }
        for (AbstractFormPlugin plugin : view.alive()) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : view.alive()) {
            plugin.afterBindData(e);
        }
        if (isList && !view.closed) {
            ((ListView) view).refresh();
        }
        return view;
    }

    /**
     * The platform's own defaults of new data: billstatus "A" (saved), the main organisation {@code org}
     * (ref:bos_org) = the current org and the creator field (ref:bos_user, {@code creator} unless the metadata names
     * another) = the current user, when the entity has those fields.
     */
    private void platformDefaults() {
        DynamicObject data = model.getDataEntity();
        if ("text".equals(meta.fieldType("billstatus")) && data.get("billstatus") == null) {
            data.set("billstatus", "A");
        }
        String org = Settings.get("org");
        if ("ref:bos_org".equals(meta.fieldType("org")) && data.get("org") == null && org != null && !org.trim().isEmpty()) {
            model.setValue("org", Long.parseLong(org.trim()));
        }
        String user = Settings.get("user");
        if ("ref:bos_user".equals(meta.fieldType(meta.creator)) && data.get(meta.creator) == null && user != null && !user.trim().isEmpty()) {
            model.setValue(meta.creator, Long.parseLong(user.trim()));
        }
    }

    /** The plug-ins while the page is open (none once it closed). */
    protected List<AbstractFormPlugin> alive() {
        return closed ? Collections.emptyList() : new ArrayList<>(plugins);
    }

    /** How the page is named in printed lines: the form id, and for a list "bos_list &lt;entity&gt;". */
    public String label() {
        return this instanceof ListView ? "bos_list " + entityId : String.valueOf(formId);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Meta getMeta() {
        return meta;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getView(String pageId) {
        if (pageId == null) {
            return null;
        }
        synchronized (FormView.class) {
            return OPEN.get(pageId);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** The control already made for a key (by a plug-in or the runner), or null. */
    public Control existingControl(String key) {
        return controls.get(key);
    }

    public List<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    /**
     * Makes the control of a key. The metadata decides for fields (base data: BasedataEdit, others: TextEdit) and
     * entries (EntryGrid); other keys follow the platform's naming (…tabap: Tab, …toolbar…: Toolbar, …progressbar…:
     * ProgressBar, …reportlist…: ReportList, …btn…/…button…: Button, …label…/…listname…: Label, …_select: F7 field).
     */
    protected Control createControl(String key) {
        if (meta != null) {
            if (meta.entries != null && meta.entries.containsKey(key)) {
                return new EntryGrid(key, this);
            }
            String type = meta.fieldType(key);
            if (type == null && meta.entryOf(key) != null) {
                type = meta.entries.get(meta.entryOf(key)).get(key);
            }
            if (type != null) {
                return type.startsWith("ref:") || type.startsWith("mref:") ? new BasedataEdit(key, this) : new TextEdit(key, this);
            }
        }
        String k = key.toLowerCase();
        if (k.endsWith("tabap")) {
            return new Tab(key, this);
        } else if (k.contains("toolbar")) {
            return new Toolbar(key, this);
        } else if (k.contains("progressbar")) {
            return new ProgressBar(key, this);
        } else if (k.contains("reportlist")) {
            return new ReportList(key, this);
        } else if (k.contains("btn") || k.contains("button")) {
            return new Button(key, this);
        } else if (k.contains("label") || k.contains("listname")) {
            return new Label(key, this);
        } else if (k.contains("entryentity")) {
            return new EntryGrid(key, this);
        } else if (k.endsWith("_select") || "org".equals(k)) {
            return new BasedataEdit(key, this);
        }
        return new TextEdit(key, this);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    @Override
    public void showTipNotification(String message) {
        Out.line("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        Out.line("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Out.line("success", message);
    }

    @Override
    public void showMessage(String message) {
        Out.line("message", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        confirms.put(callBack == null ? null : callBack.getCallBackId(), callBack);
        Out.line("confirm", message);
    }

    /** Whether a confirm with this callback id (null: any) waits for an answer. */
    public boolean hasConfirm(String callBackId) {
        return callBackId == null ? !confirms.isEmpty() : confirms.containsKey(callBackId);
    }

    /** The user answered a confirm (null id: the latest): fires the listener's plug-in confirmCallBack. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        String id = callBackId;
        if (id == null) {
            for (String k : confirms.keySet()) {
                id = k;
            }
        }
        ConfirmCallBackListener listener = confirms.remove(id);
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, id, result));
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        Out.line("visible", String.join(",", keys) + "=" + value);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        Out.line("enable", String.join(",", keys) + "=" + value);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Out.line("returned", Fmt.json(data));
    }

    /**
     * Closes the page: beforeClosed, its child pages close, a "closed" line, then the CloseCallBack's plug-in gets
     * closedCallBack with the CloseCallBack's action id and the data returned to the parent (null when none).
     */
    @Override
    public void close() {
        if (closed || closing) {
            return;
        }
        closing = true;
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(before);
        }
        for (FormView child : openViews()) {
            if (child.parent == this) {
                child.close();
            }
        }
        closed = true;
        synchronized (FormView.class) {
            OPEN.remove(pageId);
        }
        Out.line("closed", label() + " page=" + pageId);
        CloseCallBack callBack = param.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            AbstractFormPlugin target = (AbstractFormPlugin) callBack.getPlugin();
            IFormView targetView = target.getView();
            if (targetView instanceof FormView && !((FormView) targetView).closing) {
                target.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return doOperation(operateKey);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        Out.line("download", url);
    }

    @Override
    public void openUrl(String url) {
        Out.line("url", url);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    // ---------------------------------------------------------------- user actions (runner)

    /**
     * Runs an operation of this page as a user does: beforeDoOperation (a plug-in may cancel: "op: key cancelled"),
     * the operation, afterDoOperation, then an "op" line with the result (none for a donothing operation that
     * succeeded). Returns the result, or null when cancelled.
     */
    public OperationResult doOperation(String opKey) {
        String type = Operations.typeOf(entityId, opKey);
        FormOperate operate = new FormOperate(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selection());
        for (AbstractFormPlugin plugin : alive()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Out.line("op", opKey + " cancelled");
            return null;
        }
        OperationResult result = runOperation(opKey, type);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        for (AbstractFormPlugin plugin : alive()) {
            plugin.afterDoOperation(after);
        }
        if (!result.isSuccess()) {
            List<String> messages = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                messages.add(info.getMessage());
            }
            Out.line("op", opKey + " failed: " + String.join("; ", messages));
        } else if (!"donothing".equals(type)) {
            Out.line("op", opKey + " ok" + (result.isShowMessage() ? "" : " (message hidden)"));
        }
        return result;
    }

    /** The list selection handed to beforeDoOperation (empty on forms). */
    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    /** Runs the operation itself on the page's data (a form: its data entity). */
    protected OperationResult runOperation(String opKey, String type) {
        if ("donothing".equals(type)) {
            if ("refresh".equals(opKey)) {
                refresh();
            }
            return new OperationResult();
        }
        DynamicObject data = model.getDataEntity();
        return Operations.execute(opKey, entityId, new DynamicObject[] {data}, OperateOption.create());
    }

    /** Reloads a stored bill's data from the store and binds it again (beforeBindData, afterBindData). */
    public void refresh() {
        DynamicObject data = model.getDataEntity();
        Object pk = data == null ? null : data.getPkValue();
        boolean stored = pk != null && !(pk instanceof Number && ((Number) pk).longValue() == 0L) && !"".equals(pk);
        if (stored && meta != null) {
            DynamicObject fresh = BusinessDataServiceHelper.loadSingle(pk, entityId);
            if (fresh != null) {
                model.setDataEntity(fresh);
                // the platform binds the reloaded data again
                EventObject e = new EventObject(this);
                for (AbstractFormPlugin plugin : alive()) {
                    plugin.beforeBindData(e);
                }
                for (AbstractFormPlugin plugin : alive()) {
                    plugin.afterBindData(e);
                }
            }
        }
    }

    /**
     * A user edit: sets the value (converted to the field type) and fires propertyChanged. row &lt; 0: header;
     * a row just past the last one is added first (the user adds a row and types in it).
     */
    public void userSet(String key, Object value, int row) {
        boolean entryField = row >= 0 || (meta != null && meta.fieldType(key) == null && meta.entryOf(key) != null);
        int r = Math.max(row, 0);
        if (entryField) {
            String entry = model.entryOf(key);
            if (entry != null && r == model.getEntryEntity(entry).size()) {
                model.createNewEntryRow(entry);
            }
        }
        if (entryField) {
            model.setValue(key, value, r);
        } else {
            model.setValue(key, value);
        }
        Object now = entryField ? model.getValue(key, r) : model.getValue(key);
        IDataEntityProperty property = new IDataEntityProperty() {
            @Override
            public String getName() {
                return key;
            }
        };
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(now)});
        for (AbstractFormPlugin plugin : alive()) {
            plugin.propertyChanged(args);
        }
    }

    /**
     * A user click on a key: a control with click listeners (button, text field button) gets click; otherwise the
     * key is a toolbar item and itemClick goes to the plug-ins and to the toolbars' item listeners.
     */
    public void userClick(String key) {
        Control control = existingControl(key);
        if (control != null && control.fireClick()) {
            return;
        }
        List<ItemClickListener> listeners = new ArrayList<>(alive());
        Object source = this;
        for (Control c : getControls()) {
            if (c instanceof Toolbar) {
                for (ItemClickListener l : ((Toolbar) c).getItemClickListeners()) {
                    source = c;
                    if (!listeners.contains(l)) {
                        listeners.add(l);
                    }
                }
            }
        }
        ItemClickEvent e = new ItemClickEvent(source, key);
        for (ItemClickListener l : listeners) {
            l.itemClick(e);
        }
    }

    /** The user answered a picker this page opened: closedCallBack on the plug-ins. */
    public void userClosed(String actionId, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        for (AbstractFormPlugin plugin : alive()) {
            plugin.closedCallBack(e);
        }
    }

    /** The grid a link field lives in: the entry grid of the field's entry, or a report grid. */
    public Control gridOf(String fieldKey) {
        String entry = model == null ? null : model.entryOf(fieldKey);
        if (entry != null) {
            return getControl(entry);
        }
        for (Control c : getControls()) {
            if (c instanceof ReportList || c.hasHyperLinkListeners()) {
                return c;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return label() + " page=" + pageId;
    }
}
