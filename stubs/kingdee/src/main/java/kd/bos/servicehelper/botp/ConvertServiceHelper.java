// Stand-in of the Kingdee Cosmic platform: push (convert) of source bills to target bills, through standin.Converts.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import standin.Converts;

public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        return Converts.push(args);
    }
}
