// Stand-in of the Kingdee Cosmic platform: base of custom open-API request models.
package kd.bos.openapi.common.custom.model;

import java.io.Serializable;

public class CustomApiBaseModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
