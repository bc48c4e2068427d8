/*
 * Declares what plug-ins call on a shown page: its model, cache and controls, notifications, other
 * forms and operations.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** Stand-in of the Cosmic platform's IFormView (not Kingdee code): an open page (form, bill, list or report). */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void close();

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void sendFormAction(IFormView view);

    void download(String url);

    void openUrl(String url);

    String getPageId();

    String getEntityId();
}
