// Stand-in of the Kingdee Cosmic platform: fills the referenced base data of loaded objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objs, IDataEntityType dType);
}
