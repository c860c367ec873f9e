// Stand-in of the Kingdee Cosmic platform: global ids from the stand-in's one sequence.
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
