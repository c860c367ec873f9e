// Stand-in of the Kingdee Cosmic platform: the messages one validator gave.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        allErrorInfo.add(info);
    }

    public boolean isSuccess() {
        for (OperateErrorInfo info : allErrorInfo) {
            if (info.getLevel() != ErrorLevel.Warning) {
                return false;
            }
        }
        return true;
    }
}
