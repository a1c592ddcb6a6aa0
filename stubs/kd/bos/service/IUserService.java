// Stand-in for the platform's IUserService; the stand-in calls none of its members.
package kd.bos.service;

public interface IUserService {
}
