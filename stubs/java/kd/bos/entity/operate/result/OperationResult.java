package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the Cosmic platform's OperationResult (not Kingdee code): whether an operation succeeded, the pks it
 * saved, and the validators' and errors' messages. The stand-in's operation runner fills it.
 */
public class OperationResult {

    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    /** Runner: records an error or validation message (and makes the result fail). */
    public void addErrorInfo(String text) {
        success = false;
        errorInfos.add(new Info(text));
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private static final class Info implements IOperateInfo {

        private final String text;

        Info(String text) {
            this.text = text;
        }

        @Override
        public String getMessage() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
