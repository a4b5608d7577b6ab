/*
 * Takes text shared into the app from a maps app, pulls a link out of it and resolves that link in
 * ReadTask to a latitude, longitude and geocoded address. When the send button is pressed with a
 * position, a name and a car id, SendToCarTask fetches wego.here.com for a csrf value and cookies,
 * then posts the place to the sendToCar endpoint. The two tasks share the latitude, longitude,
 * csrf, cookies and progress-dialog fields. The lookup starts from onCreate, so a send can only
 * succeed after it has filled in the coordinates.
 */
package com.lanrolia.sendtovolvo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends ActionBarActivity {
	EditText name  ;
	EditText volvo_id;
	TextView address  ;
	TextView coordinates ;
	Button enviar  ;
	private AutoUpdateApk autoUpdateApk;
	
	/**
	 * Zero stands for "no position yet": the click handler and ReadTask.onPostExecute both test
	 * these values before going on.
	 */
	double latitude = 0;
	double longitude = 0;
	/**
	 * Shared by both tasks; each onPostExecute dismisses whichever dialog was assigned last.
	 */
	ProgressDialog dp;
	/**
	 * Cached for the activity's lifetime: csrf is fetched only while empty, and cookies are
	 * appended to each time getCsrf finds a token.
	 */
	String csrf = "";
	String cookies = "";
	/**
	 * The editor and the reader both point at the same "myprefs" file, so the car id saved on send
	 * is shown again on the next onCreate.
	 */
	SharedPreferences.Editor prefs;
	SharedPreferences getprefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		autoUpdateApk = new AutoUpdateApk(getApplicationContext());
		name = (EditText) findViewById(R.id.name_txt);
		address = (TextView) findViewById(R.id.address);
		coordinates = (TextView) findViewById(R.id.coords_lbl);
		volvo_id = (EditText) findViewById(R.id.volvo_id_txt);
		enviar = (Button) findViewById(R.id.button1);
		enviar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Every condition must hold, so a missing coordinate, name or car id makes the
            	// click do nothing at all.
            	if (latitude != 0 && longitude!= 0 && !name.getText().toString().equals("") && !volvo_id.getText().toString().equals(""))
            	{
            		
            		dp = new ProgressDialog(MainActivity.this);
        			dp.setMessage(getResources().getString(R.string.sendingtocar));
            	    dp.setCancelable(false);
        		    dp.show();
            		new SendToCarTask().execute();
            		// The id is saved before the task finishes and whatever its outcome; prefs is
            		// assigned further down in onCreate but before any click can run.
            		prefs.putString("myvolvoid", volvo_id.getText().toString());
            		prefs.commit();
            	}
            }
        });
		
		
		prefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit();
		getprefs = getSharedPreferences("myprefs", Context.MODE_PRIVATE);
		volvo_id.setText(getprefs.getString("myvolvoid", ""));
		
		Bundle extras = getIntent().getExtras();
		
		// Null only when there are no extras, and it is read only inside the extras != null
		// branch, where it defaults to "".
		String text = extras != null ? extras.getString(Intent.EXTRA_TEXT, "") : null;
		
		Boolean isPlace = false;
		Boolean isCar = false;
		String url = "";
		String name = "";
		Object subject = extras != null ? extras.get(Intent.EXTRA_SUBJECT) : null;
		if (extras != null) {
			if (subject instanceof String)
			{
				isPlace = true;
				name = extras.getString(Intent.EXTRA_SUBJECT);
				String[] lines = text.split("\n");
				url = lines[lines.length-1].trim();
			}
			else
			{
				name = extras.getString(Intent.EXTRA_TEXT, "");
				// Without a subject, the shared text is expected to end with a her.is short link.
				// The text before its last occurrence becomes the name and the rest the URL;
				// text without one is all name, and no URL.
				if (name.contains("http://her.is/"))
				{
					name = name.substring(0, name.lastIndexOf("http://her.is/"));
					url = extras.getString(Intent.EXTRA_TEXT);
					url = url.substring(url.lastIndexOf("http://her.is/")).trim();
				}
				isCar = true;
			}
			Log.d("TAG", "EXTRA_SUBJECT: " + extras.get(Intent.EXTRA_SUBJECT));
			Log.d("TAG", "EXTRA_TEXT: " + text);
			Log.d("TAG", "URL: " + url);
			this.name.setText(name);
			// With no http(s) link no lookup runs, so the coordinates stay zero and the send
			// button does nothing.
			if (!url.startsWith("http://") && !url.startsWith("https://"))
			{
				Toast.makeText(getApplicationContext(), R.string.error_no_url, Toast.LENGTH_LONG).show();
			}
			else
			{
				dp = new ProgressDialog(this);
				dp.setMessage(getResources().getString(R.string.loadingaddress));
			    dp.setCancelable(false);
			    dp.show();
				new ReadTask().execute(url);
			}
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.action_about:
	    	startActivity(new Intent(MainActivity.this, About.class));
	    	return true;
	    default:
            return super.onOptionsItemSelected(item);
	    }
	}
	
	private class SendToCarTask extends AsyncTask<String, Integer, String> {

		int responsecode;
		/**
		 * Logs in 1000-character pieces by recursion, e.g. 2500 characters become logs of 1000,
		 * 1000 and 500.
		 */
		public void logLargeString(String str) {
	        if(str.length() > 1000) {  
	            Log.i("TAG", str.substring(0, 1000));
	            logLargeString(str.substring(1000));
	        } else {  
	            Log.i("TAG", str);  
	        }
	    }
		/**
		 * Reads the whole home page and keeps the text from the first csrf" up to the next comma,
		 * removing quotes and the csrf: label. For csrf":"abc123", the quotes go first, and only
		 * then does the final replace match csrf: and leave abc123. Returns "" if the marker is
		 * missing, sits at index 0, or the request fails.
		 */
		protected String getCsrf() {
			String response = "";
			String out = "";
			String url = "https://wego.here.com/";
			
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder()
								.url(url)
								.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:53.0) Gecko/20100101 Firefox/53.0")
								.addHeader("Connection", "keep - alive")
								.addHeader("Pragma", "no-cache")
					            .addHeader("Cache-Control", "no-cache")
								.build();
			Response response2;
			try {
				response2 = client.newCall(request).execute();
				InputStreamReader isr = new InputStreamReader(response2.body().byteStream());
				StringBuilder sb = new StringBuilder();
			    char[] b = new char[1024];
			    int count;
			    while(0 <= (count = isr.read(b)))
			    {
			        sb.append(b, 0, count);
			    }
			    response = sb.toString();
				int pos = response.indexOf("csrf\"");
				if (pos>0)
				{
					response = response.substring(pos);
					pos = response.indexOf(",");
					out = response.substring(0,pos).replaceAll("csrf:","").replaceAll("\"","").replaceAll(",","").trim().replace("csrf:", "");
					List<String> values = response2.headers().values("Set-Cookie"); 
					for(String value: values)
					{
					   // Keeps each cookie's name=value with its semicolon, e.g. "sid=xyz; Path=/"
					   // gives "sid=xyz;", and joins them in the order the headers arrive.
					   pos = value.indexOf(";");
					   cookies+=value.substring(0,pos+1).trim();
					}
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return out;
		}
	    
		@Override
		protected String doInBackground(String... params) {
			// The token is fetched only on the first send of this activity; later sends reuse it
			// and the stored cookies. Here it is only used to decide whether the post is made at
			// all.
			if (csrf.equals(""))
			{
				csrf=getCsrf();
			}
			if (!csrf.equals(""))
			{
			Log.d("TAG", "ENTRA");
			String url = "https://wego.here.com/api/sendToCar/message";
			OkHttpClient client = new OkHttpClient();
			
			// Quotes in the name are escaped once for the outer JSON string. placeLocation is
			// itself a JSON string holding JSON, so label and text escape them again: each " first
			// becomes \" and then \\\", which decodes back to " after both levels are parsed.
			String nombre = name.getText().toString().replaceAll("\"","\\\\\"");
			String json = "{\"manufacturer\":\"volvo\",\"carId\":\""+volvo_id.getText().toString()+"\",\"placeId\":\"\",\"placeName\":\""+nombre+"\",\"placeIcon\":null,\"placeLocation\":\"{\\\"position\\\":["+latitude+","+longitude+"],\\\"address\\\":{\\\"label\\\":\\\""+nombre.replaceAll("\"","\\\\\\\\\"")+"\\\",\\\"country\\\":null,\\\"state\\\":null,\\\"county\\\":null,\\\"city\\\":null,\\\"district\\\":null,\\\"street\\\":null,\\\"postalCode\\\":null,\\\"additionalData\\\":[],\\\"text\\\":\\\""+nombre.replaceAll("\"","\\\\\\\\\"")+"\\\"}}\"}";
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpPost request = new HttpPost(url);

			try {
				Request request2 = new Request.Builder()
									.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/29.0")
									.addHeader("Content-Type", "application/json;charset=utf-8")
									.addHeader("Cookie", cookies)
									.url(url)
									.post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json))
									.build();
					
					Response response = client.newCall(request2).execute();
					// Stays at its default of 0 if the call throws, which onPostExecute reports as
					// a failed send.
					responsecode = response.code();
					Log.d("TAG", "RESPONSE: " + response.body().string());
					Log.d("TAG", "RESPONSE: " + json);
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
			else
			{
				Log.d("TAG", "NO ENTRA");
				responsecode = 0;
			}
			return "success";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			dp.dismiss();
			// Only 201 Created counts as success; every other code, including 0, shows the failure
			// toast.
			switch (responsecode)
			{
			case HttpURLConnection.HTTP_CREATED: Toast.makeText(MainActivity.this, R.string.sentok, Toast.LENGTH_LONG).show();break;
			default: Toast.makeText(MainActivity.this, R.string.sentko, Toast.LENGTH_LONG).show();
			}
			
		}
	}
	    
	private class ReadTask extends AsyncTask<String, Integer, String> {
		String addressText;

	public void logLargeString(String str) {
	    if(str.length() > 1000) {  
	        Log.i("TAG", str.substring(0, 1000));
	        logLargeString(str.substring(1000));
	    } else {  
	        Log.i("TAG", str);  
	         }
	    }
	
		@Override
		protected String doInBackground(String... params) {
		    // The her.is prefix decides how the coordinates are found: from the redirect header
		    // for short links, or from the page's HTML for anything else.
		    Boolean isHere = params[0].startsWith("http://her.is/");
		    HttpClient mClient = new DefaultHttpClient();
		    HttpGet request = new HttpGet(params[0]);
		    try {
		    	// Short links are resolved from the redirect target, so don't follow it
		    	if (isHere)
		    		HttpClientParams.setRedirecting(request.getParams(), false);
		    	else
		    		HttpClientParams.setRedirecting(request.getParams(), true);
		    	request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/29.0");
		        HttpResponse response = mClient.execute(request);
		        InputStreamReader isr = new InputStreamReader(response.getEntity().getContent());
				StringBuilder sb = new StringBuilder();
		        char[] b = new char[1024];
		        int count;
		        while(0 <= (count = isr.read(b)))
		        {
		            sb.append(b, 0, count);
		        }
		        // A short link that isn't redirected, such as an expired one, gives no position.
		        if (isHere && response.containsHeader("Location"))
		        {
			        String coords = response.getHeaders("Location")[0].getValue();
			        Log.d("location: ", coords);
			        coords = coords.replace("http://share.here.com/l/","");
			        String[] latlong = coords.split(",");
			        longitude = Double.parseDouble(latlong[1]);
			        latitude = Double.parseDouble(latlong[0]);
			        Log.d("TAG", "lat: " + latitude + ", lng: " + longitude);
		        }
		        else if (isHere)
		        {
			        Log.d("TAG", "POSICION NO ENCONTRADA");
		        }
		        else
		        {
			        // The Google Maps prefix is matched in its URL-encoded form, as it appears
			        // inside the page's markup.
			        String MAP_URL = "https://www.google.com/maps%3Fq%3D";
			        String MAP_URL2 = "&amp;markers=";
			        String out = sb.toString();
			        int pos = out.indexOf(MAP_URL);
			        int pos2 = out.indexOf(MAP_URL2);
			        // The markers parameter is tried before the encoded maps?q= link. In the HTML
			        // its ampersand appears as &amp;, which is why that form is searched.
			        if (pos > 0 || pos2 > 0)
			        {
				        String[] latlong = null;
				        if (pos2 > 0)
				        {
				        	out = out.substring(pos2+MAP_URL2.length());
				        	pos = out.indexOf("&");
				        	// For &amp;markers=40.4%2C-3.7&amp;... this keeps 40.4%2C-3.7, which
				        	// becomes 40.4,-3.7 after decoding the comma.
				        	out = out.substring(0,pos);
				        	out = out.replace("%2C", ",");
				        	Log.d("TAG", "My Response before split: " + out);
				        	latlong = out.split(",");
				        }
				        else if (pos > 0)
				        {
				        	// For a match followed by 40.4,-3.7%26z..., the text up to the first %
				        	// is kept, here 40.4,-3.7.
				        	out = out.substring(pos+MAP_URL.length());
				        	pos = out.indexOf("%");
				        	out = out.substring(0,pos);
				        	Log.d("TAG", "My Response before split: " + out);
				        	latlong = out.split(",");
				        }
				        
				        // A position needs exactly two parts, latitude then longitude; any other
				        // count leaves the coordinates unchanged.
				        if(latlong.length == 2) { 
				            out = latlong[0]+", "+latlong[1];
				            
				           latitude = Double.parseDouble(latlong[0]);
				           longitude = Double.parseDouble(latlong[1]);
				           
				           addressText = "";
				           Log.d("My Response :: ", out);
									         
				           
				           // Asks for at most one address and joins its lines with ", ", e.g.
				           // "Main St 1" and "Madrid" give "Main St 1, Madrid". With no result,
				           // addressText stays "" and only the coordinates are shown.
				           Geocoder gcd = new Geocoder(MainActivity.this);
				        	List<Address> addresses =
				        	gcd.getFromLocation(latitude, longitude, 1 );      
				        	  
				        	if (addresses.size() > 0) { 
				        		int maxindex = addresses.get(0).getMaxAddressLineIndex();
				        		for (int i = 0; i <= maxindex; i++)
				        		{
				            	    addressText += addresses.get(0).getAddressLine(i);
				            	    if (i < maxindex)
				            	    	addressText += ", ";
				        		}
				            	Log.d("TAG", "address: " + addressText);
				            	Log.d("TAG", "lat: " + latitude + ", lng: " + longitude);			    	 
				        	}
				        }
				        else
				        {
				        	Log.d("TAG", "POSICION NO ENCONTRADA1");
				        }
			        }
			        else
			        {
			        	Log.d("TAG", "POSICION NO ENCONTRADA0");
			        }
		        }
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    } finally {
		        // Runs on success and on every caught or uncaught failure, so the client's
		        // connections are released each time.
		        mClient.getConnectionManager().shutdown();
		    }
		    return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread once the lookup ends. It shows whatever address and
			// coordinates were found, which are zeros if none were.
			dp.dismiss();
			address.setText(addressText);
        	coordinates.setText(latitude + ", " + longitude);
        	Log.d("TAG", latitude + ", " + longitude);
        	// A failed lookup leaves both values at zero, so the error is shown and the send
        	// button is disabled.
        	if (latitude == 0 && longitude == 0)
        	{
        		Toast.makeText(getApplicationContext(), R.string.error_no_url, Toast.LENGTH_LONG).show();
        		enviar.setEnabled(false);
        	}
		}
	}
}
