// Stand-in of the Kingdee Cosmic platform: reads conversion rules (the project only creates one).
package kd.bos.metadata.botp;

public class ConvertRuleReader {
}
