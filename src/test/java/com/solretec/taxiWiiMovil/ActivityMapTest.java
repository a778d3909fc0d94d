/*
 * Tests activityMap with no server reply needed. Each test opens it through abrir, with the same
 * extras the main screen sends, and checks what setup alone shows: the title, the client text,
 * which buttons show for each accionmapa and the map URL loaded in its WebView. Some tests instead
 * check what a click does. The static helpers abrir, texto, visible and urlDelMapa are also used
 * by the other test class and the command-line launcher.
 */
package com.solretec.taxiWiiMovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Lo que activityMap hace sin el servidor, abierta como la abre la pantalla principal.
@RunWith(RobolectricTestRunner.class)
public class ActivityMapTest {
	static final String MAPA = "http://despachos.example/taxi/clientes/android/mapaEspecificoClienteMovil.php?";

	static activityMap abrir(String lat, String accion) {
		return abrir(lat, "3001234567", "7", "Ana", accion);
	}

	// como la abre la pantalla principal
	static activityMap abrir(String lat, String cliente, String movil, String nomcli, String accion) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityMap.class)
				.putExtra("lat", lat).putExtra("lon", "-74.05").putExtra("cliente", cliente).putExtra("movil", movil)
				.putExtra("nomcli", nomcli).putExtra("dircli", "Cra 7 12-34").putExtra("accionmapa", accion);
		// setup() runs create, start, postCreate, resume and visible, so the layout and the first
		// map load exist when it returns.
		return Robolectric.buildActivity(activityMap.class, intent).setup().get();
	}

	static String texto(activityMap mapa, int id) {
		return ((TextView) mapa.findViewById(id)).getText().toString();
	}

	static boolean visible(activityMap mapa, int id) {
		return mapa.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String urlDelMapa(activityMap mapa) {
		// Robolectric's WebView records the URL without fetching it, so this is the URL exactly as
		// the activity built it.
		return shadowOf(mapa.myWebView).getLastLoadedUrl();
	}

	@Test
	public void pedirConfirmacionMuestraElServicioYSusBotones() {
		activityMap mapa = abrir("4.65", "pedirconfirmacion");
		assertEquals("Confirmación de servicio ...", texto(mapa, R.id.txtTitulo));
		assertEquals("Cliente Tel:3001234567 Nombre:Ana Direccion:Cra 7 12-34", texto(mapa, R.id.txtDatos));
		assertTrue(visible(mapa, R.id.btnAceptarDespacho) && visible(mapa, R.id.btnRechazarDespacho));
		assertTrue(!visible(mapa, R.id.btnTerminarDespacho) && visible(mapa, R.id.btnActualizarMapa));
		// wid and hei come from the screen size, so they are matched as any digits while the rest
		// is quoted literally; the URL is the failure message.
		assertTrue(urlDelMapa(mapa), urlDelMapa(mapa).matches(
				java.util.regex.Pattern.quote(MAPA + "latcli=4.65&loncli=-74.05&zoo=12&movs=7&") + "wid=\\d+&hei=\\d+&clis=3001234567"));
	}

	@Test
	public void esperarFinDeDespachoMuestraSoloTerminar() {
		activityMap mapa = abrir("4.65", "esperarfindedespacho");
		assertEquals("Ir por el cliente ...", texto(mapa, R.id.txtTitulo));
		assertTrue(visible(mapa, R.id.btnTerminarDespacho));
		assertTrue(!visible(mapa, R.id.btnAceptarDespacho) && !visible(mapa, R.id.btnRechazarDespacho));
	}

	@Test
	public void latCeroTomaElPuntoPorDefecto() {
		// A lat of "0" brings a toast and a map at the activity's fixed default point instead of
		// the given coordinates.
		activityMap mapa = abrir("0", "pedirconfirmacion");
		assertTrue(ShadowToast.showedToast("flag lat = 0 desde main"));
		assertTrue(urlDelMapa(mapa), urlDelMapa(mapa).startsWith(MAPA + "latcli=4.598056000&loncli=-74.1576789&"));
	}

	@Test
	public void rechazarCancelaYCierra() {
		activityMap mapa = abrir("4.65", "pedirconfirmacion");
		mapa.findViewById(R.id.btnRechazarDespacho).performClick();
		assertTrue(mapa.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mapa).getResultCode());
	}

	@Test
	public void actualizarMapaLoVuelveACargar() {
		activityMap mapa = abrir("4.65", "pedirconfirmacion");
		String url = urlDelMapa(mapa);
		// Loading a blank page first makes the last URL differ, so the check after the click
		// proves Actualizar reloaded the same map URL.
		mapa.myWebView.loadUrl("about:blank");
		assertNotEquals(url, urlDelMapa(mapa));
		mapa.findViewById(R.id.btnActualizarMapa).performClick();
		assertEquals(url, urlDelMapa(mapa));
	}
}
