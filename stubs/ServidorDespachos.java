// Stand-in for the two outside services that activityMap calls: the dispatch server
// (PHP pages over a database, at despachos.example) and Google's Distance Matrix API
// (maps.googleapis.com). It keeps its tables in memory and answers only the pages the app
// calls. The map page is a renderer and is not rebuilt: it answers a plain HTML box.
// Run as root from the project root: java stubs/ServidorDespachos.java
// (http on 127.0.0.1:80, https on 127.0.0.1:443 with stubs/servidor.jks; stubs/hosts points the names here)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class ServidorDespachos {
	static final double RADIO_TIERRA_KM = 6371;
	static final double VELOCIDAD_MEDIA_KMH = 25; // velocidad media de un taxi en la ciudad
	// UrlEncodedFormEntity y EntityUtils de la app usan ISO-8859-1 cuando no se nombra otro
	static final Charset CHARSET = StandardCharsets.ISO_8859_1;
	static final String RAIZ = "/taxi/clientes/android/";
	static final Map<String, List<Map<String, String>>> tablas = new HashMap<>();

	public static void main(String[] args) throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		HttpServer http;
		HttpsServer https;
		try {
			http = HttpServer.create(new InetSocketAddress(local, 80), 0);
			https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		} catch (BindException e) {
			System.out.println("ServidorDespachos: los puertos 80 y 443 ya estan en uso, sirve otro");
			return;
		}
		KeyStore llaves = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream("stubs/servidor.jks")) {
			llaves.load(in, "servidor".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(llaves, "servidor".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext(RAIZ, ServidorDespachos::despachos);
		https.createContext("/maps/api/distancematrix/json", ServidorDespachos::distancia);
		http.start();
		https.start();
		System.out.println("ServidorDespachos en http://127.0.0.1:80 y https://127.0.0.1:443");
	}

	static Map<String, String> parametros(String s) {
		Map<String, String> p = new HashMap<>();
		if (s != null)
			for (String par : s.split("&")) {
				int i = par.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(par.substring(0, i), CHARSET), URLDecoder.decode(par.substring(i + 1), CHARSET));
			}
		return p;
	}

	static void responder(HttpExchange ex, String tipo, String cuerpo) throws IOException {
		byte[] b = cuerpo.getBytes(CHARSET);
		ex.getResponseHeaders().set("Content-Type", tipo + "; charset=" + CHARSET.name());
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static void despachos(HttpExchange ex) throws IOException {
		String pagina = ex.getRequestURI().getPath().substring(RAIZ.length());
		Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
		p.putAll(parametros(new String(ex.getRequestBody().readAllBytes(), CHARSET)));
		String respuesta;
		synchronized (tablas) {
			switch (pagina) {
				case "adicionarServicio.php": respuesta = adicionar(p); break;
				case "retornaRow3TipoString.php": respuesta = retornaRow(p); break;
				case "retornaRowsGenerico.php": respuesta = retornaRows(p); break;
				case "mapaEspecificoClienteMovil.php": responder(ex, "text/html", mapa(p)); return;
				default: ex.sendResponseHeaders(404, -1); ex.close(); return;
			}
		}
		responder(ex, "text/plain", respuesta);
	}

	static List<Map<String, String>> tabla(Map<String, String> p) {
		return tablas.computeIfAbsent(p.get("table"), t -> new ArrayList<>());
	}

	static String[] lista(String s) {
		return s == null ? new String[0] : s.split(";", -1);
	}

	static String adicionar(Map<String, String> p) {
		String[] campos = lista(p.get("campos")), valores = lista(p.get("valores"));
		if (campos.length == 0 || campos.length != valores.length)
			return "ER";
		Map<String, String> fila = new LinkedHashMap<>();
		for (int i = 0; i < campos.length; i++)
			fila.put(campos[i], valores[i]);
		tabla(p).add(fila);
		return "OK";
	}

	// los valores de campos de la primera fila cuyo campo clause vale dato, cada uno seguido de ';'
	static String retornaRow(Map<String, String> p) {
		for (Map<String, String> fila : tabla(p))
			if (Objects.equals(fila.get(p.get("clause")), p.get("dato"))) {
				StringBuilder sb = new StringBuilder();
				for (String campo : lista(p.get("campos")))
					sb.append(fila.getOrDefault(campo, "")).append(';');
				return sb.toString();
			}
		return "ER";
	}

	// las filas cuyos campos valen los datos, par a par: sus camposret unidos por ';', una fila por linea
	static String retornaRows(Map<String, String> p) {
		String[] campos = lista(p.get("campos")), datos = lista(p.get("datos"));
		StringJoiner filas = new StringJoiner("\n");
		for (Map<String, String> fila : tabla(p)) {
			boolean coincide = campos.length == datos.length;
			for (int i = 0; coincide && i < campos.length; i++)
				coincide = datos[i].equals(fila.get(campos[i]));
			if (coincide) {
				StringJoiner valores = new StringJoiner(";");
				for (String campo : lista(p.get("camposret")))
					valores.add(fila.getOrDefault(campo, ""));
				filas.add(valores.toString());
			}
		}
		return filas.length() == 0 ? "ER" : filas.toString();
	}

	static String mapa(Map<String, String> p) {
		return String.format("<html><body><div style='width:%spx;height:%spx;border:1px solid #333'>"
				+ "Cliente %s en %s,%s<br>Moviles %s<br>Zoom %s</div></body></html>",
				p.get("wid"), p.get("hei"), p.get("clis"), p.get("latcli"), p.get("loncli"), p.get("movs"), p.get("zoo"));
	}

	static void distancia(HttpExchange ex) throws IOException {
		Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
		ex.getRequestBody().readAllBytes();
		// Only a single lat,lng pair per side is handled here; other forms Google's Distance
		// Matrix API accepts, such as several points joined by '|' or place names, get
		// INVALID_REQUEST or fail to parse.
		String[] a = p.getOrDefault("origins", "").split(","), b = p.getOrDefault("destinations", "").split(",");
		if (a.length != 2 || b.length != 2) {
			responder(ex, "application/json", "{\"rows\":[],\"status\":\"INVALID_REQUEST\"}");
			return;
		}
		// Google measures the distance along the road network; this stub answers the straight
		// great-circle distance and ignores the key and every other parameter.
		double km = kilometros(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(b[0]), Double.parseDouble(b[1]));
		// Google takes the duration from the route it finds; here it is always the distance at a
		// fixed 25 km/h, so 11.1 km always gives 1601 s.
		long segundos = Math.round(km / VELOCIDAD_MEDIA_KMH * 3600);
		long minutos = Math.max(1, Math.round(segundos / 60.0));
		responder(ex, "application/json", String.format(Locale.US,
				"{\"rows\":[{\"elements\":[{\"distance\":{\"text\":\"%.1f km\",\"value\":%d},"
						+ "\"duration\":{\"text\":\"%d %s\",\"value\":%d},\"status\":\"OK\"}]}],\"status\":\"OK\"}",
				km, Math.round(km * 1000), minutos, minutos == 1 ? "min" : "mins", segundos));
	}

	// distancia de circulo maximo (haversine)
	static double kilometros(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * RADIO_TIERRA_KM * Math.asin(Math.sqrt(h));
	}
}
