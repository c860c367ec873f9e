// Stand-in of the Kingdee Cosmic platform: how two DataSets are joined.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
