// Stand-in of the Kingdee Cosmic platform: ids from the stand-in's one sequence.
package kd.bos.id;

import standin.Store;

public class ID {

    public static long genLongId() {
        return Store.nextId();
    }
}
