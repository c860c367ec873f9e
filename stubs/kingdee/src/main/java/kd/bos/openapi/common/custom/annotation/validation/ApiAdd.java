// Stand-in of the Kingdee Cosmic platform: validation group of an add request.
package kd.bos.openapi.common.custom.annotation.validation;

public interface ApiAdd {
}
