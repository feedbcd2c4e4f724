/*
 * Contract for controlling jobs on a remote scheduler: callers set the server address, then
 * schedule, unschedule or run a job named by job name and group, optionally passing string trigger
 * data, with failures surfacing as unchecked ClientInvocateException.
 */
package com.mirero.ccs.jobhub.client;

import java.util.Map;

public interface JobScheduleService {
	public String getServerAddress();

	public void setServerAddress(String serverAddress);

	public void scheduleJob(String jobName, String jobGroup,Map<String, String> triggerDataMap) throws ClientInvocateException;

	public void scheduleJob(String jobName, String jobGroup) throws ClientInvocateException;

	public void unscheduleJob(String jobName, String jobGroup) throws ClientInvocateException;

	public void runJob(String jobName, String jobGroup,Map<String, String> triggerDataMap) throws ClientInvocateException;

	public void runJob(String jobName, String jobGroup) throws ClientInvocateException;
}
