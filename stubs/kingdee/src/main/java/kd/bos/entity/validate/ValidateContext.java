// Stand-in of the Kingdee Cosmic platform: what a validator runs on.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final MainEntityType subEntityType;

    public ValidateContext(MainEntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }
}
