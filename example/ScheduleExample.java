/*
 * Drives a job server over HTTP through the JobScheduleService interface: it points the client at
 * the address in args[0], schedules a report job with trigger data and a cleanup job without any,
 * runs the report job at once, and then unschedules the cleanup job, printing a line after each
 * step.
 */
import com.mirero.ccs.jobhub.client.ClientInvocateException;
import com.mirero.ccs.jobhub.client.JobScheduleService;
import com.mirero.ccs.jobhub.client.impl.HttpJobScheduleService;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules two jobs, runs one now and unschedules the other on the job server at args[0].
 */
public class ScheduleExample {
	public static void main(String[] args) {
		JobScheduleService service = new HttpJobScheduleService();
		service.setServerAddress(args[0]);
		Map<String, String> triggerData = new HashMap<String, String>();
		triggerData.put("inputPath", "/data/in");
		triggerData.put("retries", "3");
		try {
			service.scheduleJob("nightlyReport", "reports", triggerData);
			System.out.println("scheduled reports/nightlyReport with " + triggerData);
			service.scheduleJob("cleanup", "maintenance");
			System.out.println("scheduled maintenance/cleanup");
			service.runJob("nightlyReport", "reports", triggerData);
			System.out.println("ran reports/nightlyReport now with " + triggerData);
			service.unscheduleJob("cleanup", "maintenance");
			System.out.println("unscheduled maintenance/cleanup");
		} catch (ClientInvocateException e) {
			// The first failed call skips all remaining steps and ends the process with status 1.
			System.out.println("failed: " + e);
			System.exit(1);
		}
	}
}
