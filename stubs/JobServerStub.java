/*
 * A stand-in for the job server that HttpJobScheduleService calls, written from the client's
 * requests alone; it is not the real server. It keeps scheduled jobs and runs in memory and prints
 * one line per request. Start it with: java stubs/JobServerStub.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JobServerStub implements HttpHandler {
	/** "group.name" of each scheduled job, to its triggerData or null when none was sent. */
	public final Map<String, String> scheduled = Collections.synchronizedMap(new HashMap<String, String>());
	/** One entry per run: group, name and triggerData. */
	public final List<String[]> runs = Collections.synchronizedList(new ArrayList<String[]>());
	/** The Cookie header each request carried, or null. */
	public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;

	public JobServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/admin/JobConfigAction/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = decodeForm(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		String operation = path.substring(path.lastIndexOf('/') + 1);
		String name = form.get("jobName");
		String group = form.get("jobGroup");
		String triggerData = form.get("triggerData");
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		cookies.add(cookie);
		System.out.println(operation + " group=" + group + " name=" + name + " triggerData=" + triggerData + " cookie=" + cookie);

		if (cookie == null)
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
		int status = 200;
		if (name == null || name.length() == 0 || group == null || group.length() == 0)
			status = 400;
		else if (operation.equals("scheduleJob.do"))
			scheduled.put(group + "." + name, triggerData);
		else if (operation.equals("unscheduleJob.do")) {
			if (!scheduled.containsKey(group + "." + name))
				status = 404;
			scheduled.remove(group + "." + name);
		} else if (operation.equals("runJob.do"))
			runs.add(new String[] { group, name, triggerData });
		else
			status = 404;
		byte[] answer = ("status=" + status).getBytes("UTF-8");
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static Map<String, String> decodeForm(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int cnt; (cnt = in.read(buf)) > 0;)
			body.write(buf, 0, cnt);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		JobServerStub stub = new JobServerStub(Integer.parseInt(args[0]));
		System.out.println("job server stand-in listening on http://127.0.0.1:" + stub.getPort());
	}
}
