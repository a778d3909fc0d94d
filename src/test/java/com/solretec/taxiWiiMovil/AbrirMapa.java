/*
 * Opens activityMap under Robolectric with its extras taken from system properties, and lets the
 * main looper run so server replies and toasts can arrive. It then prints the screen texts, each
 * button's visibility and the loaded map URL. If a boton property names a view id, it clicks that
 * view, runs the looper again, and prints whether the activity is finishing plus its result code
 * and data. The toasts field keeps its count across both runs, so each toast is printed once.
 */
package com.solretec.taxiWiiMovil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Arranque de activityMap: hace la parte del host (la pantalla principal de la app, que la abre
 * con extras y espera su resultado) bajo Robolectric, e imprime lo que muestra la pantalla.
 * mvn -q test -Dtest=AbrirMapa -Dlat=4.65 -Dlon=-74.05 -Dcliente=3001234567 -Dmovil=7 -Dnomcli=Ana
 *     -Ddircli="Cra 7 12-34" -Daccionmapa=pedirconfirmacion [-Dboton=btnAceptarDespacho]
 */
@RunWith(RobolectricTestRunner.class)
public class AbrirMapa {
	static final String[] EXTRAS = {"lat", "lon", "cliente", "movil", "nomcli", "dircli", "accionmapa"};
	static final int[] BOTONES = {R.id.btnAceptarDespacho, R.id.btnRechazarDespacho, R.id.btnTerminarDespacho, R.id.btnActualizarMapa};
	int toasts;

	@Test
	public void abrir() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityMap.class);
		// A property not given on the command line is put as a null extra.
		for (String extra : EXTRAS)
			intent.putExtra(extra, System.getProperty(extra));
		activityMap mapa = Robolectric.buildActivity(activityMap.class, intent).setup().get();
		correr(4000);
		for (int id : new int[] {R.id.txtTitulo, R.id.txtDatos, R.id.txtDistanciaKm})
			System.out.println(nombre(mapa, id) + ": " + ActivityMapTest.texto(mapa, id));
		for (int id : BOTONES)
			System.out.println(nombre(mapa, id) + ": " + (ActivityMapTest.visible(mapa, id) ? "visible" : "oculto"));
		System.out.println("webView1: " + ActivityMapTest.urlDelMapa(mapa));

		String boton = System.getProperty("boton");
		if (boton == null || boton.isEmpty())
			return;
		System.out.println("clic en " + boton);
		// getIdentifier returns 0 for a name that is not an id in the package, and then there is
		// no view to click.
		mapa.findViewById(mapa.getResources().getIdentifier(boton, "id", mapa.getPackageName())).performClick();
		correr(4000);
		ShadowActivity sombra = shadowOf(mapa);
		System.out.println("terminada: " + mapa.isFinishing());
		Intent data = sombra.getResultIntent();
		System.out.println("resultado: " + sombra.getResultCode() + " " + (data == null ? null : data.getData()));
	}

	String nombre(activityMap mapa, int id) {
		return mapa.getResources().getResourceEntryName(id);
	}

	// corre una tarea del looper principal, por donde llegan las respuestas del servidor, o espera una
	static void paso() throws InterruptedException {
		// With nothing queued it sleeps 20 ms so replies posted from other threads can arrive;
		// otherwise it runs just one task, letting callers check for toasts between tasks.
		if (shadowOf(Looper.getMainLooper()).isIdle())
			Thread.sleep(20);
		else
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	// deja correr el looper principal e imprime cada toast
	void correr(long ms) throws InterruptedException {
		long fin = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fin) {
			paso();
			// Only the latest toast text is available, so if one task shows two toasts only the
			// second is printed.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
