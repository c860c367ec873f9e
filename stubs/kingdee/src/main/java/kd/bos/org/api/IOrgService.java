// Stand-in of the Kingdee Cosmic platform: the org service.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {

    List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf);
}
