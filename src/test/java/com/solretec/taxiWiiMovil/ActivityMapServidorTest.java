/*
 * Checks activityMap against the in-memory dispatch server. servidor seeds and reads rows the way
 * other apps would, abrir from ActivityMapTest opens the activity, and clicks drive it. Replies
 * reach the activity through the main looper, so siguienteToast runs it task by task until a new
 * toast appears, and the toasts field keeps the count between calls. The server keeps its tables
 * between tests, so each test uses fresh numbers from nuevo that no earlier row holds.
 */
package com.solretec.taxiWiiMovil;

import static com.solretec.taxiWiiMovil.ActivityMapTest.abrir;
import static com.solretec.taxiWiiMovil.ActivityMapTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Lo que activityMap hace con el servidor de despachos (el de stubs/, que arranca el pom).
@RunWith(RobolectricTestRunner.class)
public class ActivityMapServidorTest {
	static final String SIN_GPS = "Movil sin posición gps";
	int toasts;

	// como las otras apps del sistema, que agregan y leen filas en el servidor
	static String servidor(String pagina, String formulario) throws Exception {
		// Only ConnectException is retried, every 200 ms for up to 30 s; other failures reach the
		// test at once.
		long fin = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				URL url = new URL("http://despachos.example/taxi/clientes/android/" + pagina);
				HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
				conexion.setDoOutput(true);
				conexion.getOutputStream().write(formulario.getBytes(StandardCharsets.ISO_8859_1));
				return new String(conexion.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			} catch (ConnectException e) { // el servidor que arranca el pom tarda unos segundos
				if (System.currentTimeMillis() > fin)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * nanoTime gives a different digit string on each call, used as a phone or mobile number.
	 */
	static String nuevo() {
		return String.valueOf(System.nanoTime());
	}

	@Before
	public void esperarServidor() throws Exception {
		servidor("retornaRowsGenerico.php", "table=clientes");
	}

	// corre el looper principal, por donde llegan las respuestas, hasta el siguiente toast
	String siguienteToast() throws InterruptedException {
		long fin = System.currentTimeMillis() + 10000;
		// Toasts shown before the call are never returned; after 10 s with no new toast the test
		// fails.
		while (ShadowToast.shownToastCount() == toasts) {
			if (System.currentTimeMillis() > fin)
				fail("sin toast");
			AbrirMapa.paso();
		}
		toasts = ShadowToast.shownToastCount();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void distanciaAlAbrir() throws Exception {
		String cliente = nuevo();
		// This point is 0.1 degree of latitude north of the opened 4.65,-74.05. With the server's
		// 6371 km radius that is 11.1 km, and at its 25 km/h it takes 1601 s, shown as 27 mins.
		servidor("adicionarServicio.php", "table=clientes&campos=telcli;latlon&valores=" + cliente + ";4.75,-74.05");
		activityMap mapa = abrir("4.65", cliente, "7", "Ana", "pedirconfirmacion");
		assertTrue(siguienteToast().startsWith("distancia : 11.1 km - Tiempo"));
		assertEquals("11.1 km", texto(mapa, R.id.txtDistanciaKm));

		abrir("4.65", nuevo(), "7", "Ana", "pedirconfirmacion");
		assertEquals(SIN_GPS, siguienteToast());
	}

	@Test
	public void aceptarGrabaElDespacho() throws Exception {
		String cliente = nuevo();
		activityMap mapa = abrir("4.65", cliente, "7", "Ana", "pedirconfirmacion");
		assertEquals(SIN_GPS, siguienteToast());
		mapa.findViewById(R.id.btnAceptarDespacho).performClick();
		// The text is not checked; waiting for the toast ensures the save reply was handled before
		// the result is read.
		siguienteToast();
		assertTrue(mapa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mapa).getResultCode());
		assertEquals("esperandoconfirmacion" + cliente, shadowOf(mapa).getResultIntent().getData().toString());
		assertEquals(cliente + ";Ana;7;esperandoconfirmacion" + cliente, servidor("retornaRowsGenerico.php",
				"table=despachostemp&camposret=telcli;nomcli;moviles;notas&campos=telcli&datos=" + cliente));

		// The server splits valores on ';', so with one in the name the save is refused, the
		// failure toast shows and the activity stays open.
		mapa = abrir("4.65", nuevo(), "7", "Ana;Maria", "pedirconfirmacion");
		assertEquals(SIN_GPS, siguienteToast());
		mapa.findViewById(R.id.btnAceptarDespacho).performClick();
		assertEquals("NO SE CREO EL DESPACHO", siguienteToast());
		assertFalse(mapa.isFinishing());

		// Aceptar mientras se pide la distancia: cada respuesta llega a quien la pidió
		servidor("adicionarServicio.php", "table=clientes&campos=telcli;latlon&valores=" + cliente + ";4.75,-74.05");
		mapa = abrir("4.65", cliente, "7", "Ana", "pedirconfirmacion");
		esperarRespuesta(mapa.HndmanejaDatosMovil);
		shadowOf(Looper.getMainLooper()).idle();
		mapa.findViewById(R.id.btnAceptarDespacho).performClick();
		// Both the distance reply and the save reply are queued on their handlers before the idle
		// below delivers them together, so the checks show each reached the request that made it.
		esperarRespuesta(mapa.HndmanejaGoogleApi);
		esperarRespuesta(mapa.HndManejaGrabarDespacho);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("distancia : 11.1 km - Tiempo27 mins"));
		assertEquals("esperandoconfirmacion" + cliente, shadowOf(mapa).getResultIntent().getData().toString());
	}

	// espera, sin correr el looper principal, a que una respuesta llegue a su manejador
	static void esperarRespuesta(Handler manejador) throws InterruptedException {
		// Returns silently after about 10 s; only messages whose what is 0 count.
		for (int i = 0; i < 500 && !manejador.hasMessages(0); i++)
			Thread.sleep(20);
	}

	@Test
	public void terminarSoloSinServiciosActivos() throws Exception {
		String movil = nuevo();
		// The seeded row carries this mobile's number, so the finish check finds it and shows it
		// in the toast instead of finishing.
		String activo = "3001234567;" + movil + ";despachoactivomovilcliente" + movil;
		servidor("adicionarServicio.php", "table=despachostemp&campos=telcli;moviles;notas&valores=" + activo);
		activityMap mapa = abrir("4.65", nuevo(), movil, "Ana", "esperarfindedespacho");
		assertEquals(SIN_GPS, siguienteToast());
		mapa.findViewById(R.id.btnTerminarDespacho).performClick();
		assertEquals("Servicios Activos:" + activo, siguienteToast());
		assertFalse(mapa.isFinishing());

		mapa = abrir("4.65", nuevo(), nuevo(), "Ana", "esperarfindedespacho");
		assertEquals(SIN_GPS, siguienteToast());
		mapa.findViewById(R.id.btnTerminarDespacho).performClick();
		assertEquals("Despacho terminado OK", siguienteToast());
		assertTrue(mapa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mapa).getResultCode());
	}
}
