// Stand-in for the platform's ITimeService; the stand-in calls none of its members.
package kd.bos.service;

public interface ITimeService {
}
