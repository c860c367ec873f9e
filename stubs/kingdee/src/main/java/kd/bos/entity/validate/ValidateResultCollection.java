// Stand-in of the Kingdee Cosmic platform: the results of an operation's validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            validateErrors.add(result);
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : validateErrors) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public boolean isSuccess() {
        for (ValidateResult result : validateErrors) {
            if (!result.isSuccess()) {
                return false;
            }
        }
        return true;
    }
}
