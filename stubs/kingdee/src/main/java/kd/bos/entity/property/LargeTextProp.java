// Stand-in of the Kingdee Cosmic platform: a large-text field (its full text in "<name>_tag").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LargeTextProp extends DynamicProperty {

    public LargeTextProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
