/*
 * Sends job control commands to a scheduler server as form-encoded HTTP POSTs to fixed paths under
 * serverAddress. Each public method builds a field map and hands it to request, which writes the
 * body, checks the status and reads the reply. The session cookie from the first Set-Cookie header
 * is kept in an instance field and sent back on later calls, so one instance keeps one server
 * session. Any IOException, including JSON serialization failures, is rethrown wrapped in
 * ClientInvocateException.
 */
package com.mirero.ccs.jobhub.client.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirero.ccs.jobhub.client.ClientInvocateException;
import com.mirero.ccs.jobhub.client.JobScheduleService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpJobScheduleService implements JobScheduleService {
	/**
	 * 120 seconds, used for both the connect timeout and the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 120 * 1000;
	private static final String DEFAULT_ENCODE = "UTF-8";
	
	private static final String SCHEDULE_URI = "/admin/JobConfigAction/scheduleJob.do";
	private static final String UNSCHEDULE_URI = "/admin/JobConfigAction/unscheduleJob.do";
	private static final String RUN_JOB_URI = "/admin/JobConfigAction/runJob.do";
	
	private String serverAddress;
	/**
	 * Holds the name=value part of the last Set-Cookie header seen; stays null until a successful
	 * response sets one, and is then sent as the Cookie header on every later request.
	 */
	private String sessionId = null;

	private ObjectMapper objectMapper = new ObjectMapper();

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public void scheduleJob(String jobName, String jobGroup, Map<String, String> triggerDataMap) throws ClientInvocateException {
		try {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("jobName", jobName);
			postData.put("jobGroup", jobGroup);
			// A null or empty map omits the triggerData field entirely; otherwise the map goes as
			// one JSON object string, e.g. {"date":"x"}.
			if (triggerDataMap != null && triggerDataMap.size() > 0)
				postData.put("triggerData", objectMapper.writeValueAsString(triggerDataMap));
			request(SCHEDULE_URI, postData);
		} catch (IOException ioe) {
			// Jackson's JsonProcessingException is an IOException, so serialization errors are
			// wrapped here too, along with network and HTTP status errors.
			throw new ClientInvocateException(ioe);
		}
	}
	
	public void scheduleJob(String jobName, String jobGroup) throws ClientInvocateException {
		scheduleJob(jobName, jobGroup, null);
	}

	public void unscheduleJob(String jobName, String jobGroup) throws ClientInvocateException {
		try {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("jobName", jobName);
			postData.put("jobGroup", jobGroup);
			request(UNSCHEDULE_URI, postData);
		} catch (IOException ioe) {
			throw new ClientInvocateException(ioe);
		}
	}
	
	public void runJob(String jobName, String jobGroup, Map<String, String> triggerDataMap) throws ClientInvocateException {
		try {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("jobName", jobName);
			postData.put("jobGroup", jobGroup);
			if (triggerDataMap != null && triggerDataMap.size() > 0)
				postData.put("triggerData", objectMapper.writeValueAsString(triggerDataMap));
			request(RUN_JOB_URI, postData);
		} catch (IOException ioe) {
			throw new ClientInvocateException(ioe);
		}
	}

	public void runJob(String jobName, String jobGroup) throws ClientInvocateException {
		runJob(jobName, jobGroup, null);
	}

	private String request(String path, Map<String, String> postDataMap) throws IOException {
		// Plain concatenation, so serverAddress must already hold scheme, host and port; a
		// trailing slash would give a double slash before the path.
		URL source = new URL(serverAddress + path);
		HttpURLConnection targetConn = null;
		InputStream targetResponseStream = null;
		int targetResponseCode = -1;
		try {
			targetConn = (HttpURLConnection) source.openConnection();
			// Redirects are not followed, and only statuses of 400 and above are rejected below,
			// so a 3xx reply counts as success.
			targetConn.setInstanceFollowRedirects(false);
			targetConn.setConnectTimeout(DEFAULT_TIMEOUT);
			targetConn.setReadTimeout(DEFAULT_TIMEOUT);
			targetConn.setRequestMethod("POST");
			targetConn.setRequestProperty("Pragma", "no-cache");
			targetConn.setRequestProperty("Cache-Control", "no-cache");
			targetConn.setRequestProperty("Connection", "keep-alive");
			targetConn.setDoOutput(true);
			if (sessionId != null) {
				targetConn.setRequestProperty("Cookie", sessionId);
			}

			StringBuilder postDataBuf = new StringBuilder();
			boolean firstEntry = true;
			for (Map.Entry<String, String> entry : postDataMap.entrySet()) {
				if (!firstEntry) {
					postDataBuf.append('&');
				} else {
					firstEntry = false;
				}
				// Only values are URL-encoded, keys go as they are; e.g. jobName "a b" and
				// jobGroup "g" give "jobName=a+b&jobGroup=g" in HashMap order. A null value makes
				// URLEncoder throw NullPointerException.
				postDataBuf.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), DEFAULT_ENCODE));
			}
			PrintStream printStream = new PrintStream(targetConn.getOutputStream());
			printStream.print(postDataBuf.toString());
			// Closing the stream finishes the request body before the response is read.
			printStream.close();

			IOException targetResponseException = null;
			try {
				targetResponseCode = targetConn.getResponseCode();
				targetResponseStream = targetConn.getInputStream();
			} catch (IOException e) {
				targetResponseException = e;
				targetResponseCode = targetConn.getResponseCode();
				targetResponseStream = targetConn.getErrorStream();
			}

			// The original exception is rethrown only when there is no error body to fall back on.
			if (targetResponseStream == null) {
				if (targetResponseException != null) {
					throw targetResponseException;
				}
			}

			// E.g. a 404 gives IOException "Http Response Error: Response Status=404".
			if (targetResponseCode >= 400) {
				throw new IOException("Http Response Error: Response Status=" + targetResponseCode);
			}

			String responseString = convertStreamToString(targetResponseStream, DEFAULT_ENCODE);

			// Reached only on success, so the cookie changes only then; splitting "SID=abc;
			// Path=/" on ';' keeps "SID=abc".
			String setCookie = targetConn.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				String[] cookies = setCookie.split(";");
				sessionId = cookies[0];
			}
			return responseString;
		} finally {
			// The stream is usually already closed by convertStreamToString; close errors are
			// printed, not thrown, so they cannot hide the result or an earlier exception.
			try {
				if (targetResponseStream != null)
					targetResponseStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String convertStreamToString(InputStream is, String encoding) throws IOException {
		// available() is only a sizing hint; the buffer starts at 16 chars at least.
		StringBuilder sb = new StringBuilder(Math.max(16, is.available()));
		char[] tmp = new char[4096];
		try {
			InputStreamReader reader = new InputStreamReader(is, encoding);
			// read returns -1 at end of stream, which ends the loop.
			for (int cnt; (cnt = reader.read(tmp)) > 0;)
				sb.append(tmp, 0, cnt);
		} finally {
			// Closes the stream even when decoding fails.
			is.close();
		}
		return sb.toString();
	}

}
