// Stand-in of the Kingdee Cosmic platform: marks a class as a plug-in of the SDK.
package kd.sdk.plugin;

public interface Plugin {
}
