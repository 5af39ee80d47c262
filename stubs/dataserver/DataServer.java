// Stand-in for the traffic-message data server, which can't be had here. JDK only.
// Run: java stubs/dataserver/DataServer.java <port> <data file>
// It answers GET /TMDBRetrieverTest.pl?CountryCode=C&Time=hhmm&Lat=..&Lon=..[&Distance=km][&Count=N]
// with the XML that the app's TMessageHandler reads, built from the data file, read anew for each
// request: one TM a line, fields separated by '|':
// country|type|location|description|latitude|longitude|firstrecordtime|lastconfirmationtime|validfromtime|source|idtm
// with times as yyyy-MM-dd HH:mm:ss (local time); lines starting with # are left out.
// Only TMs of CountryCode, last confirmed within Time (hours and minutes) before now, within
// Distance km of Lat/Lon when given, at most Count of them, nearest first, when given.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataServer {
	static final String[] ELEMENTS = { "type", "location", "description", "latitude", "longitude",
			"firstrecordtime", "lastconfirmationtime", "validfromtime", "source", "idtm" };
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static void main(String[] args) throws IOException {
		String dataFile = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/TMDBRetrieverTest.pl", exchange -> answer(exchange, dataFile));
		server.start();
		System.out.println("data server on port " + args[0] + " with " + dataFile);
	}

	static void answer(HttpExchange exchange, String dataFile) throws IOException {
		int status = 200;
		byte[] body;
		try {
			body = xml(select(parameters(exchange.getRequestURI().getRawQuery()), dataFile))
					.getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 400;
			body = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(exchange.getRequestURI() + " -> " + status);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> parameters(String query) {
		Map<String, String> p = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	static List<String[]> select(Map<String, String> p, String dataFile) throws IOException {
		String time = p.get("Time");
		LocalDateTime oldest = LocalDateTime.now().minusMinutes(
				Integer.parseInt(time.substring(0, time.length() - 2)) * 60L
						+ Integer.parseInt(time.substring(time.length() - 2)));
		double lat = Double.parseDouble(p.get("Lat"));
		double lon = Double.parseDouble(p.get("Lon"));
		List<String[]> tms = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("#") || f.length != 11 || !f[0].equals(p.get("CountryCode"))
					|| LocalDateTime.parse(f[7], TIME).isBefore(oldest)
					|| (p.containsKey("Distance") && km(lat, lon, f) > Double.parseDouble(p.get("Distance")))) {
				continue;
			}
			tms.add(f);
		}
		if (p.containsKey("Count")) {
			tms.sort(Comparator.comparingDouble(f -> km(lat, lon, f)));
			tms = tms.subList(0, Math.min(tms.size(), Integer.parseInt(p.get("Count"))));
		}
		return tms;
	}

	/** Great-circle distance in km from lat/lon to the TM's position. */
	static double km(double lat, double lon, String[] f) {
		double lat2 = Math.toRadians(Double.parseDouble(f[4]));
		double lat1 = Math.toRadians(lat);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(Double.parseDouble(f[5]) - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.sqrt(a));
	}

	static String xml(List<String[]> tms) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tmessages>");
		for (String[] f : tms) {
			s.append("<tmessage>");
			for (int i = 0; i < ELEMENTS.length; i++) {
				s.append('<').append(ELEMENTS[i]).append('>')
						.append(f[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
						.append("</").append(ELEMENTS[i]).append('>');
			}
			s.append("</tmessage>");
		}
		return s.append("</tmessages>").toString();
	}
}
