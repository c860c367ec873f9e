// Stand-in of the Kingdee Cosmic platform: the kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, PERIODICAL
}
