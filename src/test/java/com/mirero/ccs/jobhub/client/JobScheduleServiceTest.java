/*
 * Checks HttpJobScheduleService against a JobServerStub started fresh for each test, asserting on
 * what the stub recorded: scheduled jobs keyed as group.name, runs as group, name and triggerData,
 * and the Cookie header of each request. Trigger data must arrive as JSON text that parses back to
 * the map that was sent.
 */
package com.mirero.ccs.jobhub.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirero.ccs.jobhub.client.impl.HttpJobScheduleService;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.JobServerStub;

public class JobScheduleServiceTest {
	private JobServerStub server;
	private JobScheduleService service;
	private Map<String, String> triggerData = new HashMap<String, String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back to build the address.
		server = new JobServerStub(0);
		service = new HttpJobScheduleService();
		service.setServerAddress("http://127.0.0.1:" + server.getPort());
		triggerData.put("inputPath", "/data/in");
		// The & and = in this value check that form encoding keeps it inside one field.
		triggerData.put("note", "a&b=c");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Map<?, ?> parse(String json) throws Exception {
		return new ObjectMapper().readValue(json, Map.class);
	}

	@Test
	public void scheduleWithTriggerData() throws Exception {
		service.scheduleJob("report", "nightly", triggerData);
		assertEquals(triggerData, parse(server.scheduled.get("nightly.report")));
	}

	@Test
	public void scheduleWithoutTriggerData() {
		service.scheduleJob("report", "nightly");
		assertTrue(server.scheduled.containsKey("nightly.report"));
		// A null value means the request carried no triggerData field at all; an empty field would
		// be stored as an empty string.
		assertNull(server.scheduled.get("nightly.report"));
	}

	@Test
	public void unschedule() {
		service.scheduleJob("report", "nightly");
		service.unscheduleJob("report", "nightly");
		assertFalse(server.scheduled.containsKey("nightly.report"));
	}

	@Test
	public void runNowWithAndWithoutTriggerData() throws Exception {
		service.runJob("report", "nightly", triggerData);
		service.runJob("cleanup", "maintenance");
		assertEquals(2, server.runs.size());
		assertEquals("nightly", server.runs.get(0)[0]);
		assertEquals("report", server.runs.get(0)[1]);
		assertEquals(triggerData, parse(server.runs.get(0)[2]));
		assertEquals("cleanup", server.runs.get(1)[1]);
		assertNull(server.runs.get(1)[2]);
	}

	@Test
	public void sessionCookieFromFirstAnswerIsSentNext() {
		service.scheduleJob("report", "nightly");
		service.runJob("report", "nightly");
		// The stub sets a session cookie only on requests that lack one, so the second request
		// must repeat the bare JSESSIONID pair without attributes such as Path.
		assertNull(server.cookies.get(0));
		assertTrue(server.cookies.get(1).startsWith("JSESSIONID="));
		assertFalse(server.cookies.get(1).contains(";"));
	}

	@Test
	public void failuresReachCallerAsClientInvocateException() {
		try {
			// The stub answers 404 when asked to unschedule a job it never scheduled.
			service.unscheduleJob("missing", "nightly");
			fail("a 404 answer must fail");
		} catch (ClientInvocateException expected) {
		}
		server.stop();
		try {
			service.scheduleJob("report", "nightly");
			fail("an address where nothing listens must fail");
		} catch (ClientInvocateException expected) {
		}
	}
}
