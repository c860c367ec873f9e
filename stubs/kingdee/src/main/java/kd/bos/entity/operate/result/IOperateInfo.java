// Stand-in of the Kingdee Cosmic platform: one message of an operation's result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getTitle();

    String getMessage();

    ErrorLevel getLevel();
}
