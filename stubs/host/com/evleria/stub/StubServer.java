package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's servers: one program listening on 127.0.0.1 on every port the code
 * names, dispatching by path (the same dispatcher on every port). The code's host names resolve
 * here through stubs/hosts. Each endpoint computes its answer from the request and the files in
 * stubs/data/; what is sent to it stays in memory (registrations also in target/stub-state/).
 *
 * Alone: java -cp <test classes> com.evleria.stub.StubServer (runs until killed).
 * From tests or the device: StubServer.start() / StubServer.stop().
 */
public class StubServer {

	/** The ports the app's server URLs name. Port 80 binds as root only. */
	static final int[] PORTS = { 80, 8080, 8081, 8082, 8083, 8084, 8085 };

	/** Path to handler. Adding an endpoint is one line here. */
	private static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<String, HttpHandler>();
	static {
		ROUTES.put("/UserRegister/CardRegister", new Registration());
		ROUTES.put("/ATTraffic/ATTraffic", new ATTraffic());
		ROUTES.put("/AntPoi/AntPoi", new AntPoi());
		ROUTES.put("/trafchat/SaveUserDataServlet", new TrafficReport());
		ROUTES.put("/feedback/commit", new Feedback());
		ROUTES.put("/feedback/bugreport", new BugReport());
		ROUTES.put("/AppInfoStat/AppInfoStats", new AppInfoStats());
		ROUTES.put("/Maper3/Maper3", new Maper3());
		ROUTES.put("/cgi-bin/cityadm.cgi", new CityCode());
		ROUTES.put("/trafficplat/trafficservice", new Traffic());
		ROUTES.put("/AntUpdate/update.do", new AntUpdate());
		ROUTES.put("/eNaviUpdate/Update", new ENaviUpdate());
		ROUTES.put("/FlowCount/FlowCount", new FlowFigures());
	}

	private static final List<HttpServer> servers = new ArrayList<HttpServer>();
	private static ExecutorService executor;
	private static boolean verbose = false;

	public static void main(String[] args) throws InterruptedException {
		verbose = true;
		start();
		Thread.currentThread().join();
	}

	/** Binds every port it can; a port that fails is printed and skipped. */
	public static synchronized void start() {
		if (executor != null)
			return;
		executor = Executors.newCachedThreadPool();
		HttpHandler dispatcher = new Dispatcher();
		for (int port : PORTS) {
			try {
				HttpServer server = HttpServer.create(
						new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
				server.createContext("/", dispatcher);
				server.setExecutor(executor);
				server.start();
				servers.add(server);
				System.out.println("stub server listening on 127.0.0.1:" + port);
			} catch (IOException e) {
				System.out.println("stub server: port " + port + " not bound: " + e);
			}
		}
	}

	public static synchronized void stop() {
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}

	private static class Dispatcher implements HttpHandler {

		@Override
		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			try {
				HttpHandler handler = ROUTES.get(path);
				if (verbose)
					System.err.println("stub :" + ex.getLocalAddress().getPort() + " "
							+ ex.getRequestMethod() + " " + ex.getRequestURI()
							+ (handler == null ? " -> no endpoint" : ""));
				if (handler == null)
					Http.send(ex, 404, ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
				else
					handler.handle(ex);
			} catch (Throwable t) {
				t.printStackTrace();
				try {
					Http.send(ex, 500, String.valueOf(t).getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					// headers already sent
				}
			} finally {
				ex.close();
			}
		}
	}
}
