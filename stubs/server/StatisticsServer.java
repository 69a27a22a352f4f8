// Stand-in for the statistics and price server (the theme maker's server, which can't be had).
// It listens on 127.0.0.1 port 80. Each record POSTed to the price page is decrypted with the
// statistics cipher and key, appended to the log file and answered with the pricing that the settings
// file holds for the record's country ("default" where it holds none). A GET of the lock-screen app's
// download serves a placeholder file. Start: mvn -q compile exec:java [-Dexec.args="SETTINGS LOG"]
package server;

import com.evrotia.goscreenlock.theme.flik2.getjar.CryptTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

public class StatisticsServer {
	private static final String STATISTICS_DATA_ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	private static final String PRICE_PATH = "/gostore/webcontent/function/GetjarPrice.jsp";
	private static final String DOWNLOAD_PATH = "/gostore/download/GOLocker.apk";
	private static final File DOWNLOAD_FILE = new File("stubs/server/GOLocker.apk");

	public static HttpServer start(int port, final File settings, final File log) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PRICE_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String record = CryptTool.decrypt(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"),
						STATISTICS_DATA_ENCRYPT_KEY);
				if (record == null) {
					reply(exchange, 400, "record does not decrypt".getBytes("UTF-8"));
					return;
				}
				synchronized (StatisticsServer.class) {
					FileWriter writer = new FileWriter(log, true);
					writer.write(record + "\n");
					writer.close();
				}
				// record: imei||country||package||clicktype||paid||...||price
				String[] fields = record.split("\\|\\|");
				Properties prices = new Properties();
				InputStream in = new FileInputStream(settings);
				prices.load(in);
				in.close();
				String country = fields.length > 1 ? fields[1] : "";
				String[] p = prices.getProperty(country, prices.getProperty("default")).split(",");
				String json = String.format("{\"paytypes\":\"%s\",\"source\":%s,\"price\":%s,"
						+ "\"relaprice\":%s,\"pricetouse\":%s}", (Object[]) p);
				reply(exchange, 200, json.getBytes("UTF-8"));
			}
		});
		server.createContext(DOWNLOAD_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, Files.readAllBytes(DOWNLOAD_FILE.toPath()));
			}
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File settings = new File(args.length > 0 ? args[0] : "stubs/server/prices.properties");
		File log = new File(args.length > 1 ? args[1] : "target/statistics.log");
		start(80, settings, log);
		System.out.println("statistics server on 127.0.0.1:80, log " + log);
	}
}
