/*
 * Shows a map for one dispatch and lets the driver accept, reject or finish it, handing the
 * outcome back to the caller through setResult and finish. onCreate copies coordinates, client and
 * vehicle identifiers from the intent extras into static fields. Once the WebView has been laid
 * out, it loads a server-drawn map sized to that view. Every server call runs on its own thread
 * with Apache HttpClient and returns its body through entregarRespuesta, which sets the shared
 * sRetVal on the main thread and then runs the matching verifier Runnable. The distance lookup
 * chains two calls: it fetches a stored lat,lon pair and then sends it to the Google Distance
 * Matrix service.
 */
package com.solretec.taxiWiiMovil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript is enabled on the WebView, so the lint warning for that is suppressed on the whole
 * activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class activityMap extends Activity {
	
	WebView myWebView;
	/**
	 * Holds the body of the most recent server response. Every request overwrites it, and each
	 * verifier reads it in the same main-thread step that assigned it.
	 */
	static String sRetVal;
	static String sEstadoAnt;
	
	/**
	 * These defaults are static, so they outlive any single activity instance; onCreate replaces
	 * lat, lon, clients and vehicles from the extras, and the measured size replaces width and
	 * height.
	 */
	static String swid="480";
	static String shei="640";
	static String sLat="4.1";
	static String sLon="-70.01";
	static String sClis="1,2,3";
	static String sMovs="1,2,3";
	static String sNomCli="";
	static String sDirCli="";
	static String sMapaEspecifico="";
	static String sEstadoAct="";
	/**
	 * Only verificaDatoFinDespacho sets this, and it sets it back to false.
	 */
	static boolean bEsperandoConfirmacion=false;
	static String sAccionDelMapa="";
	TextView txtDatos ;
    TextView txtTitulo ;
    TextView txtDistanciaKm ;
	Button btnAceptarDespacho;
	Button btnRechazarDespacho;
	Button btnTerminar;
	Button btnActualizarMapa;
	
	/**
	 * Each handler is built with no Looper argument while the activity is being constructed, so it
	 * binds to the main thread. Anything posted to it can touch views.
	 */
	final android.os.Handler HndmanejaFinDespacho = new android.os.Handler() ;
	final android.os.Handler HndManejaGrabarDespacho = new android.os.Handler() ;
	final android.os.Handler HndmanejaDatosMovil = new android.os.Handler() ;
	final android.os.Handler HndObtenerDespacho = new android.os.Handler() ;
	final android.os.Handler HndmanejaGoogleApi = new android.os.Handler() ;
	
	/**
	 * Zoom level, sent to the map page as the zoo parameter.
	 */
	String sZoo="12";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapaespera);
		// para que no se apague durante mucho tiempo el dispositivo
		
		    getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			/* Instanciacion e interaccion con los botones*/	
			btnAceptarDespacho = findViewById(R.id.btnAceptarDespacho);
			btnAceptarDespacho.setOnClickListener(new View.OnClickListener()   { public void onClick(View v) { 
				grabarDespacho(); } });

			btnRechazarDespacho = findViewById(R.id.btnRechazarDespacho);
			// Rejecting returns RESULT_CANCELED with an empty URI, and nothing is sent to the
			// server.
			btnRechazarDespacho.setOnClickListener(new View.OnClickListener()   { public void onClick(View v) {
				Intent data = new Intent();
				data.setData(Uri.parse(""));
				setResult(RESULT_CANCELED, data);
				finish(); } });
			
			btnActualizarMapa = findViewById(R.id.btnActualizarMapa);
			btnActualizarMapa.setOnClickListener(new View.OnClickListener()   { public void onClick(View v) {ActualizarMapa(); } });

			btnTerminar = findViewById(R.id.btnTerminarDespacho);
			// Finishing does not close the screen directly. obtenerDatosDespacho closes it only
			// when the server reports no active dispatch for this vehicle.
			btnTerminar.setOnClickListener(new View.OnClickListener()   { public void onClick(View v) {obtenerDatosDespacho(); } });
			
		/* fin instanciacion e interaccion con los botones*/	    

		/* obtencion de extra en el bundle*/
		Bundle extra = getIntent().getExtras();
	    // The launching intent must carry these extras. The lat value must parse as a double, or
	    // parseDouble throws NumberFormatException.
	    sLat=extra.getString("lat");
	    sLon=extra.getString("lon");
	    // A latitude of exactly 0 counts as having no position, and fixed fallback coordinates
	    // replace both lat and lon.
	    if(Double.parseDouble(sLat)==0)
	    {
	    	mostrarMensaje("flag lat = 0 desde main");
	    	sLat="4.598056000";
	    	sLon="-74.1576789";
	    }
	    sClis=extra.getString("cliente");
	    sMovs=extra.getString("movil");
	    sNomCli=extra.getString("nomcli");
	    sDirCli=extra.getString("dircli");
	    // This value picks which buttons actualizarInterface shows. Any value other than its two
	    // known modes leaves the layout's own visibility in place.
	    sAccionDelMapa=extra.getString("accionmapa");
	    
	    
	    /* fin de obtencion de extras en el bundle*/
	    //* instanciacion de controles
	    txtDatos = findViewById(R.id.txtDatos);
	    txtTitulo = findViewById(R.id.txtTitulo);
	    txtDistanciaKm = findViewById(R.id.txtDistanciaKm);
		myWebView = findViewById(R.id.webView1);
	    /* fin instanciacion de controles
	     * 
	     */
	    
		
		myWebView.getSettings().setJavaScriptEnabled(true);
		
		// para obtener el tamaño de la ventana y poder pedir el mapa del mismo tamaño , y asi evitar que se coma los botones el mapa
		myWebView.post(new Runnable() 
        {
            public void run() 
            {
            	// A view 720 px wide at density 2.0 gives "360". The map page receives
            	// density-independent pixels.
            	swid=String.valueOf (obtenerWidthWindow()) ;
    			shei=String.valueOf (obtenerHeighWindow());

            	actualizarInterface();
            }
      });
	    

	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
	}
	

	private int obtenerHeighWindow() 
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		float factorEscala = metrics.density; 
		
		// The cast truncates the result. For example, 1000 px at density 1.5 gives 666.67, which
		// becomes 666.
		return (int)(myWebView.getHeight() / factorEscala);
	}

	private int obtenerWidthWindow() 
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		float factorEscala = metrics.density; 
		
		return (int)(myWebView.getWidth() / factorEscala);
	}

	public void mostrarMensaje(String sTexto)
	{
		Toast toast=Toast.makeText(getApplicationContext(), sTexto, Toast.LENGTH_SHORT);
		toast.show();
	}	

	// cada respuesta del servidor pasa a sRetVal en el hilo principal, justo antes de revisarla
	private void entregarRespuesta(android.os.Handler manejador, final String sRespuesta, final Runnable verificar)
	{
		// The assignment and the check happen in one main-thread Runnable. Because of that, a
		// response arriving from another thread cannot replace sRetVal between them.
		manejador.post(new Runnable(){ public void run(){ sRetVal=sRespuesta; verificar.run(); } });
	}

	final Runnable verificaDatoFinDespacho = new Runnable(){
	    public void run() {
	        
			// Only the exact body "OK" counts as success. Any other text, including trailing
			// whitespace, takes the error branch.
			if(sRetVal.equals("OK"))
			{
				sEstadoAct="serviciofinalizadorpormovil"+sMovs;
				Intent data = new Intent();
				data.setData(Uri.parse(sEstadoAct));
				setResult(RESULT_OK, data);
				mostrarMensaje("Despacho Terminado ok");
				finish();
			}
			else
			{
				sEstadoAct="ER";
				mostrarMensaje("FAVOR REVICE LA CONEXION A INTERNET-Despacho no confirmado");
			}
			bEsperandoConfirmacion=false;
	    }
	};

	/**
	 * Adds a row to despachostemp. Its values string is joined with semicolons in the same order
	 * as campos, so the values must not contain semicolons or the columns will not line up.
	 */
	private boolean grabarDespacho() {
		 Thread t = new Thread() {
	 
		 public void run() {
		 try{
			 HttpClient httpclient = new DefaultHttpClient();
			 // Definimos la cabecera y la url de la api rest
			 HttpPost httppos = new HttpPost("http://despachos.example/taxi/clientes/android/adicionarServicio.php");
			 List<NameValuePair> aContenedor = new ArrayList<NameValuePair>(2);
			 // agregamos nombre de la tabla a conectar
			 aContenedor.add(new BasicNameValuePair("table","despachostemp"));
			 // agregamos la cadena de campos para indicar los campos a ser cargados
			 aContenedor.add(new BasicNameValuePair("campos","ind;telcli;nomcli;moviles;dircli;horini;tipser;notas"));
			 // agregamos los datos separados por puntocoma
				
                 SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
 			 // A US locale keeps the digits ASCII whatever the device locale is.
 			 final String shorini=formato.format(new Date());
			 final String sind="1";
			 final String stelcli=sClis;
			 final String snomcli=sNomCli;
			 final String smoviles=sMovs;
			 final String sdircli=sDirCli;
			 // The note marks the row as waiting for confirmation and carries the client
			 // identifier, so the row can be found by that text.
			 final String snotas="esperandoconfirmacion"+stelcli;
			 final String stipser="AND";
			
			 aContenedor.add(new BasicNameValuePair("valores", sind + ";" + stelcli + ";" + snomcli+ ";" + smoviles+ ";" + sdircli+ ";" + shorini + ";" + stipser+ ";" + snotas));
	
			 httppos.setEntity(new UrlEncodedFormEntity(aContenedor));
			 
			 // Ejecutamos el HttpPost
			 HttpResponse resp = httpclient.execute(httppos);
			 entregarRespuesta(HndManejaGrabarDespacho, EntityUtils.toString(resp.getEntity()), verificaGrabarDespacho);
			 

		   } catch (Exception e) {
		    Log.e("EscribirEnBDUrl", e.toString());
		    // Any exception, including a network failure, is delivered as "ER", so the verifier
		    // always runs and shows the failure message.
		    entregarRespuesta(HndManejaGrabarDespacho, "ER", verificaGrabarDespacho);
		   }
		 }
		 };
		  
		 t.start();
		 // The method returns true as soon as the thread starts, before the request ends. Its real
		 // outcome arrives only through verificaGrabarDespacho.
		 return true;
		}

	final Runnable verificaGrabarDespacho = new Runnable(){
	    public void run() {
	        
			if(sRetVal.equals("OK"))
			{
				mostrarMensaje("Se ha enviado la solicitud al cliente, si el confirma se iniciara el Servicio y es IRRECHAZABLE");
				// The caller receives the new state as the data URI, for example
				// esperandoconfirmacion followed by the client identifier.
				sEstadoAct="esperandoconfirmacion"+sClis;
				Intent data = new Intent();
				data.setData(Uri.parse(sEstadoAct));
				setResult(RESULT_OK, data);
				finish();
			}
			else
			{
				mostrarMensaje("NO SE CREO EL DESPACHO");
			}
			
	    }
	};

	private void ActualizarMapa() 
	{
		// The comma lists in sMovs and sClis go into the query as they are. The wid and hei values
		// are the view size in dp measured in onCreate.
		sMapaEspecifico=		"http://despachos.example/taxi/clientes/android/mapaEspecificoClienteMovil.php?latcli="+ sLat+"&loncli="+sLon +"&zoo="+sZoo+"&movs="+sMovs+"&wid="+swid+"&hei="+shei+"&clis="+sClis;
		myWebView.loadUrl(sMapaEspecifico);
		
	}	

	private void actualizarInterface() 
	{
		ActualizarMapa(); 
		
		// obtenemos la distancia del servicio activo
	    calcularDistancia();
	    
		
		txtDatos.setText("Cliente Tel:" + sClis + " Nombre:" + sNomCli + " Direccion:" + sDirCli);
		
		// The pedirconfirmacion mode offers accept and reject. The esperarfindedespacho mode
		// offers only finish. The refresh button shows in every mode.
		if(sAccionDelMapa.equals("pedirconfirmacion"))
		{
			btnAceptarDespacho.setVisibility(View.VISIBLE);
			btnRechazarDespacho.setVisibility(View.VISIBLE); 
			btnTerminar.setVisibility(View.INVISIBLE);
			txtTitulo.setText("Confirmación de servicio ...");
		}
		else if(sAccionDelMapa.equals("esperarfindedespacho"))
		{
			btnAceptarDespacho.setVisibility(View.INVISIBLE);
			btnRechazarDespacho.setVisibility(View.INVISIBLE);
			btnTerminar.setVisibility(View.VISIBLE);
			txtTitulo.setText("Ir por el cliente ...");
		}
		
		btnActualizarMapa.setVisibility(View.VISIBLE);
		
	}	

	// salvado para rotacion de pantalla
		@Override
		protected void onSaveInstanceState(Bundle savedInstanceState) {
		    // The keys match the intent extra names, but onCreate reads only the intent extras.
		    super.onSaveInstanceState(savedInstanceState);
		    savedInstanceState.putString("cliente", sClis);
		    savedInstanceState.putString("movil", sMovs);
		    savedInstanceState.putString("nomcli", sNomCli);
		    savedInstanceState.putString("dircli", sDirCli);
		    savedInstanceState.putString("wid", swid);
		    savedInstanceState.putString("hei",shei);
		    savedInstanceState.putString("lat", sLat);
		    savedInstanceState.putString("lon", sLon);
		}

		/**
		 * Looks up the latlon column of the clientes row whose telcli equals sClis. When an
		 * exception is caught, only a stack trace is printed, no response is delivered, and the
		 * distance label keeps its text.
		 */
		private void calcularDistancia()
		{
			 Thread t = new Thread() {
				 
				 public void run() {
				 try{
					 HttpClient httpclient = new DefaultHttpClient();
					 // Definimos la cabecera y la url de la api rest
					 HttpPost httppos = new HttpPost("http://despachos.example/taxi/clientes/android/retornaRow3TipoString.php");
					 List<NameValuePair> aContenedor = new ArrayList<NameValuePair>(2);
					 // agregamos nombre de la tabla a conectar
					 aContenedor.add(new BasicNameValuePair("table","clientes"));
					 // agregamos la cadena de campos para indicar los campos a ser cargados
					 aContenedor.add(new BasicNameValuePair("campos","latlon"));
					 // agregamos clausula
					 aContenedor.add(new BasicNameValuePair("clause","telcli"));
					 // agregamos el dato a buscar
					 aContenedor.add(new BasicNameValuePair("dato",sClis));
					 
					 httppos.setEntity(new UrlEncodedFormEntity(aContenedor));
					 
					 // Ejecutamos el HttpPost
					 HttpResponse resp = httpclient.execute(httppos);
					 entregarRespuesta(HndmanejaDatosMovil, EntityUtils.toString(resp.getEntity()), verificaDatosMovil);
					 
					 
					 
				 } catch (UnsupportedEncodingException e) {
					
					e.printStackTrace();
					
					} 
					 catch (ClientProtocolException e) {
						
						e.printStackTrace();
						
						} 
						 catch (IOException e) {
							
							e.printStackTrace();
							
							}
				}
				 };
				  
				 t.start();
			
		}

		final Runnable verificaDatosMovil = new Runnable(){
		    public void run() {
		        
				// An "ER" or empty body means no stored position, so only a toast is shown and no
				// Distance Matrix request is made.
				if(sRetVal.equals("ER") || sRetVal.isEmpty())
				{
					mostrarMensaje("Movil sin posición gps");
				}
				else
				{
					
					// Removes the last character of the body. The rest is used as the origin.
					sRetVal=sRetVal.substring(0, sRetVal.length()-1);
					sRetVal.split(",");
					// The origin is the fetched pair, and the destination is this activity's own
					// sLat,sLon.
					calcularDistanciaGoogleApi(sRetVal,sLat + "," + sLon);
				}
				
		    }
		};

		private void calcularDistanciaGoogleApi(String latlonini, String latlonfin)
		{
			 Thread t = new Thread() {
				 
				 public void run() {
				 try{
					 HttpClient httpclient = new DefaultHttpClient();
					 // Definimos la cabecera y la url de la api rest
					 String sTempUrl = "https://maps.googleapis.com/maps/api/distancematrix/json?origins="+ latlonini + "&destinations=" + latlonfin;
					 HttpPost httppos = new HttpPost(sTempUrl);
					 
					 // Ejecutamos el HttpPost
					 HttpResponse resp = httpclient.execute(httppos);
					 entregarRespuesta(HndmanejaGoogleApi, EntityUtils.toString(resp.getEntity()), verificaGoogleDato);
					 
					 
					 
				 } catch (UnsupportedEncodingException e) {
					
					e.printStackTrace();
					
					} 
					 catch (ClientProtocolException e) {
						
						e.printStackTrace();
						
						} 
						 catch (IOException e) {
							
							e.printStackTrace();
							
							}
				}
				 };
				  
				 t.start();
			
		}

		final Runnable verificaGoogleDato = new Runnable(){
		    public void run() {
		        try 
		        {
		        	JSONObject jsonRoot = new JSONObject(sRetVal);
		            // Reads only the first row and its first element. If that element has no
		            // distance or duration object, for example when no route was found, a
		            // JSONException is caught and the label stays unchanged.
		            JSONObject jsonDistancia = jsonRoot.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance");
		            JSONObject jsonTiempo = jsonRoot.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration");
		            
		            // The service's text field is already formatted for display, with its units
		            // included.
		            String distance = jsonDistancia.get("text").toString();
		            String tiempo= jsonTiempo.get("text").toString();
		            mostrarMensaje("distancia : " +distance+ " - Tiempo" + tiempo);
		            
		            txtDistanciaKm.setText(distance);
		        } 
		        catch (JSONException e) 
		        {
		          e.printStackTrace();
		        }

		    }
		};



			/**
			 * Haversine great-circle distance on a sphere of radius 6371 km. For (0,0) to (0,1):
			 * dLng is 0.017453 rad, the sine of half of it is 0.0087265, its square is 7.615e-5,
			 * the central angle is 0.017453, and the distance is about 111.19 km.
			 */
			private double getDistanciaEnKm(double lat1, double lon1, double lat2, double lon2)
			{
				    double radioTierra = 6371;//en kilómetros  Tierra 
				    double dLat = Math.toRadians(lat2 - lat1);
				    double dLng = Math.toRadians(lon2 - lon1);
				    double sindLat = Math.sin(dLat / 2);
				    double sindLng = Math.sin(dLng / 2);
				    double haversenoAngulo = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
				            * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
				    // Using atan2 of sqrt(a) and sqrt(1-a) avoids the loss of precision that asin
				    // shows near its limits.
				    double anguloCentral = 2 * Math.atan2(Math.sqrt(haversenoAngulo), Math.sqrt(1-haversenoAngulo));
				    double distancia = radioTierra * anguloCentral;
				    return distancia;
			}

			//------- FIN de DISTANCIA ENTRE MOVIL Y CLIENTE ------------
			


			  
			// sirve para obtener el servicio activo y terminarlo
			private boolean obtenerDatosDespacho() {
				 // Searches despachostemp for rows whose notas equals "despachoactivomovilcliente"
				 // plus sMovs, and returns their telcli, moviles and notas. A failure is only
				 // logged, so the screen stays open.
				 Thread t = new Thread() {
			 
				 public void run() {
				 try{
					 HttpClient httpclient = new DefaultHttpClient();
					 // Definimos la cabecera y la url de la api rest
					 HttpPost httppos = new HttpPost("http://despachos.example/taxi/clientes/android/retornaRowsGenerico.php");
					 List<NameValuePair> aContenedor = new ArrayList<NameValuePair>(2);
					 // agregamos nombre de la tabla a conectar
					 aContenedor.add(new BasicNameValuePair("table","despachostemp"));
					 // agregamos la cadena de campos para indicar los campos a ser retornados
					 aContenedor.add(new BasicNameValuePair("camposret","telcli;moviles;notas"));
					 // agregamos la cadena de campos para indicar los campos en donde esta el dato a buscar
					 aContenedor.add(new BasicNameValuePair("campos","notas"));
					 // agregamos el valor a buscar
					 final String datoABuscar="despachoactivomovilcliente"+sMovs; 
					 aContenedor.add(new BasicNameValuePair("datos",datoABuscar));
					  
					 httppos.setEntity(new UrlEncodedFormEntity(aContenedor));
					 
					 // Ejecutamos el HttpPost
					 HttpResponse resp = httpclient.execute(httppos);
					 entregarRespuesta(HndObtenerDespacho, EntityUtils.toString(resp.getEntity()), verificaDatosDespacho);
					 
					 
					 
				   } catch (Exception e) {
				    Log.e("EscribirEnBDUrl", e.toString());
				   }
				 }
				 };
				  
				 t.start();
				 return true;
				}

			final Runnable verificaDatosDespacho = new Runnable(){
			    public void run() {
			        
					// A body starting with "ER" is treated as no active dispatch being left. The
					// screen then closes with RESULT_OK and an empty URI, which clears the state
					// sent back to the caller.
					if(sRetVal.startsWith("ER"))
					{
						mostrarMensaje("Despacho terminado OK");
						sEstadoAct="";
						Intent data = new Intent();
						data.setData(Uri.parse(sEstadoAct));
						setResult(RESULT_OK, data);
						finish();
						
					}
					else
					{
						// When active rows remain, their raw text is shown and the activity stays
						// open.
						mostrarMensaje("Servicios Activos:" + sRetVal);
						
					}
					
			    }
			};

}
