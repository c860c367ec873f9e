// Stand-in of the Kingdee Cosmic platform: kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
