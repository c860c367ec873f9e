// Stand-in of the Kingdee Cosmic platform: validation group of an update request.
package kd.bos.openapi.common.custom.annotation.validation;

public interface ApiUpdate {
}
