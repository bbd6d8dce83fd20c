/*
 * Runs a biosensor front end. The main page offers links and a choice between two ways of reading
 * a measurement. The Bluetooth path opens a serial socket to a fixed module and shows each
 * CRLF-terminated line it receives. The USB path looks for the handheld and then waits on timed
 * steps: first it prompts for a capsule, then, after a toxin is chosen, it reads one bulk transfer
 * and produces a result. The result is posted as JSON to a web service, appended to a numbered
 * history in the default SharedPreferences, and shown as text and an image. The history can also
 * be drawn as a graph. The USB steps share the device, manager, handler, preference and result
 * fields, so detectHandheld must run before detectProbe, and startUsb must run before printResult
 * or drawGraph.
 */
package de.tudarmstadt.igem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything runs on the UI thread except the Bluetooth reader thread and the thread that sends
 * each report.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends Activity{

	/**
	 * The four main-page buttons, bound in onCreate; detectButton leads to the USB or Bluetooth
	 * screens.
	 */
	Button wikiButton;
	Button teamButton;
	Button detectButton;
	Button toxinInfoButton;

	// bluetooth
	// SPP UUID service
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// MAC-address of Bluetooth module (you must edit this line)
	private static String address = "00:15:FF:F2:19:5F";
	
	// other parameters
	int START_REDELIVER_INTENT = 3;
    boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Chosen in getResults: true asks the user to type the result in a dialog, false produces a
     * random one.
     */
    boolean ENTER = false;

	// handler
	Handler h;
	/**
	 * The what code the Bluetooth reader thread puts on its messages; handleMessage only acts on
	 * this value.
	 */
	final int RECIEVE_MESSAGE = 1; // Status for Handler
	// bluetooth
	private BluetoothAdapter btAdapter = null;
	/**
	 * Assigned in startBluetooth once the RFCOMM socket has been created.
	 */
	private BluetoothSocket btSocket = null;
	/**
	 * Collects received text across messages until a CRLF ends a line. Only the handler touches
	 * it, so it is only used on the UI thread.
	 */
	private StringBuilder sb = new StringBuilder();

	// LOGS, TOKENS, FOR DEBUGING
	String TAG = "IGEM Main";
	/**
	 * The handheld's product id, compared against UsbDevice.getProductId.
	 */
	int productID = 9308;
	String store = "store";
	private static final String ACTION_USB_PERMISSION = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	/**
	 * Passed to requestPermission; the grant or denial is broadcast with this intent's action,
	 * which UsbReceiver's filter matches.
	 */
	PendingIntent PermissionIntent;
	/**
	 * Set by chooseCapsule and appended to the result text and the stored history entries; stays
	 * "undefined" until a capsule is chosen.
	 */
	String Toxin = "undefined";
	
	// USB
	UsbDevice device;
	/**
	 * Opened in detectProbe and closed after its single bulk transfer.
	 */
	UsbDeviceConnection connection;
	UsbEndpoint endpoint;
	UsbManager manager;
	/**
	 * Created in detectHandheld; detectProbe reuses it to schedule the read.
	 */
	Handler handler;
	/**
	 * Passed to claimInterface; true lets Android detach a kernel driver that holds the interface.
	 */
	private final static boolean forceClaim = true;
	
	// SharedPreferences
	SharedPreferences.Editor editor;
	/**
	 * Both assigned in startUsb. History entries are strings stored under the keys "0", "1", "2"
	 * and so on.
	 */
	SharedPreferences prefs;
	
	// WebServices
	int results=0;
	/**
	 * Sent as the "reporter" field of every report.
	 */
	String id = "";
	/**
	 * Base URL; sendResult appends "report" to it.
	 */
	String path = "http://www.igem-team.example/";
	
	// variables View
	Button bDone;
	Button bMean;
	Button bDetect;
	ProgressBar pBDone;
	TextView tVInstruction;
	ImageView imageView1;
	ImageView imageView2;
	ImageView imageView3;
	ImageView imageView4;
	ImageView resIMG;
	TextView textView1;
	TextView textView2;
	TextView textView3;
	TextView textView4;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page); 
		
		
		// When the activity is launched by a USB attach, the device comes from the intent, so
		// detectHandheld skips its search.
		Intent intent=this.getIntent();
		if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
		    device=(UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		}
		PermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				UsbManager.ACTION_USB_DEVICE_ATTACHED), 0);
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// Also registered in onResume; onPause unregisters it.
		registerReceiver(UsbReceiver, filter);
		
		wikiButton = (Button) findViewById(R.id.wikiButton);
		teamButton = (Button) findViewById(R.id.teamButton);
		detectButton = (Button) findViewById(R.id.detectButton);
		toxinInfoButton = (Button) findViewById(R.id.toxinInfoButton);
		
		textView1 = (TextView) findViewById(R.id.txtViewbt);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);
		
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView4 = (ImageView) findViewById(R.id.imageView4);

		// The three link buttons each open a fixed page in whatever app handles ACTION_VIEW.
		teamButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openWebURL("http://wiki.igem-team.example/team");
			}
		});
		wikiButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openWebURL("http://wiki.igem-team.example/");
			}
		});
		toxinInfoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openWebURL("http://www.youtube.com/watch?v=JMhTVSARACU");
				
			}
		});
		detectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Replaces the whole screen, so the main-page views are no longer shown from here
				// on.
				setContentView(R.layout.alert_choose_communication);
				final Button btnOK = (Button) findViewById(R.id.btnOK);
				final RadioGroup radioGroup  = (RadioGroup) findViewById(R.id.radioGroup2);
				TextView view = (TextView) findViewById(R.id.txtChoose);
				
				btnOK.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Radio index 0 starts USB and index 1 starts Bluetooth. Any other index,
						// such as when nothing is checked, does nothing.
						int radioButtonID = radioGroup.getCheckedRadioButtonId();
			            View radioButton = radioGroup.findViewById(radioButtonID);
			            int idx = radioGroup.indexOfChild(radioButton);
						if(idx==0) startUsb();
			            if(idx==1) startBluetooth();
					}
				});
			}
		});
	}
	
	public void  startBluetooth(){
setContentView(R.layout.bt_detection);
		
		
		final TextView txtViewbt = (TextView) findViewById(R.id.txtViewbt);
		
		final Button buttonNxt = (Button) findViewById(R.id.buttonNxt);
		buttonNxt.setEnabled(false);
		
		// Created on the UI thread, so handleMessage runs there and may update txtViewbt.
		h = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RECIEVE_MESSAGE:													// if receive massage
					byte[] readBuf = (byte[]) msg.obj;
					// msg.arg1 is the number of bytes actually read, so only that part of the
					// 256-byte buffer becomes text.
					String strIncom = new String(readBuf, 0, msg.arg1);					// create string from bytes array
					sb.append(strIncom);												// append string
					int endOfLineIndex = sb.indexOf("\r\n");							// determine the end-of-line
					// A line is taken once CRLF appears; any text after the CRLF stays for the next
					// line.
					if (endOfLineIndex >= 0) { 											// if end-of-line,
						// Example: chunks "12" then "3\r\n4" leave sb as "123\r\n4"; the index is
						// 3, "123" is shown, and deleting 5 characters leaves "4".
						String sbprint = sb.substring(0, endOfLineIndex);				// extract string
						sb.delete(0, endOfLineIndex + 2);								// and clear
						
						txtViewbt.setText("Data from Arduino: " + sbprint);            	// update TextView
					}
					break;
				}
			};
		};

		btAdapter = BluetoothAdapter.getDefaultAdapter();		// get Bluetooth adapter
		try {
			// Opens an RFCOMM socket to the module at address for the MY_UUID service record.
			// connect() blocks until the link is up or throws IOException, which is caught below.
			btSocket = btAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(MY_UUID);
			btSocket.connect();
			final InputStream btIn = btSocket.getInputStream();
			// Reads until read returns -1 at end of stream or throws. A new buffer is made on each
			// pass because a queued message still refers to the previous one until the handler has
			// read it.
			new Thread(new Runnable() {
				public void run() {
					byte[] buffer;
					int bytes;
					try {
						// each chunk read goes to h in a buffer of its own
						while ((bytes = btIn.read(buffer = new byte[256])) > 0)
							h.obtainMessage(RECIEVE_MESSAGE, bytes, -1, buffer).sendToTarget();
					} catch (IOException e) {
						Log.e(TAG, "reading from the module failed", e);
					}
				}
			}).start();
		} catch (IOException e) {
			// On failure the error is only logged; the Bluetooth screen stays up with no data.
			Log.e(TAG, "connection to the module failed", e);
		}
	}
	
	public void startUsb(){
		// Wires the detection screen. Done starts detectHandheld, Detect opens chooseCapsule, the
		// result image opens drawGraph, and Info opens info.
		setContentView(R.layout.detection);
		
		pBDone = (ProgressBar) findViewById(R.id.pBDone);
		tVInstruction = (TextView) findViewById(R.id.tVInstruction);
		bDone = (Button) findViewById(R.id.bDone);
		bDetect = (Button) findViewById(R.id.bDetect);
		bMean = (Button) findViewById(R.id.bInfo);	
		resIMG = (ImageView) findViewById(R.id.result);
		
		resIMG.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				drawGraph();
			}
		});
		
		bDone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				detectHandheld();
				bDone.setVisibility(View.INVISIBLE);
				toggleProgressBar();
			}
		});
		
		bDetect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				chooseCapsule();
			}
		});
		
		bMean.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				info();
			}
		});
		// Assigned here, after the buttons that lead to printResult and drawGraph are wired.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		editor = prefs.edit();
	}

	/**
	 * this method opens an url in the web browser
	 * 
	 * @param inURL
	 *            url in a string form
	 **/
	public void openWebURL(String inURL) {
		// startActivity throws ActivityNotFoundException if no installed app handles the URI.
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));

		startActivity(browse);
	}
	
	/**
	 * Anything not VISIBLE, INVISIBLE or GONE alike, becomes VISIBLE. Starting hidden, the calls
	 * alternate: Done shows it, startAnalyzing hides it, chooseCapsule shows it, printResult hides
	 * it.
	 */
	private void toggleProgressBar(){
		switch(pBDone.getVisibility()){
		case View.VISIBLE:
			pBDone.setVisibility(View.INVISIBLE);
			break;
		default:
			pBDone.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void changeTVText(String text){
		tVInstruction.setText(text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void detectHandheld(){
		Log.i(TAG,"Start detection");
		
		manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		if(device==null){
			// The handheld is the device whose product id is productID. Without one, device stays
			// null and no permission is requested.
			for(UsbDevice d : manager.getDeviceList().values()) if(d.getProductId()==productID) device = d;
			// The answer arrives later as a broadcast through PermissionIntent; this call does not
			// wait for it.
			if(device!=null) manager.requestPermission(device, PermissionIntent);
		}
		
            // After a fixed 2 s, startAnalyzing runs whether or not a device was found or
            // permission granted.
            handler=new Handler();
            handler.postDelayed(new Runnable(){
            public void run(){
            	Log.i(TAG,"Device detected");
            	startAnalyzing();           
            	}  
            },2000);  
	}
	
	public void startAnalyzing(){
		Log.i(TAG,"Start analyzing");
		toggleProgressBar();
		changeTVText("Please put the capsule into the handheld");
		bDetect.setVisibility(View.VISIBLE);
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void detectProbe(){
		Log.i(TAG,"Start detection");
		
		// Interface 0 and its endpoint 0 are claimed only when the product id equals productID.
		// Otherwise, or without the permission, connection stays null and no transfer happens.
		if(device!=null&&device.getProductId()==productID){
			UsbInterface intf = device.getInterface(0);
			endpoint = intf.getEndpoint(0);
			connection = manager.openDevice(device);
			if (connection != null) connection.claimInterface(intf,forceClaim);
		}
		
        handler.postDelayed(new Runnable(){
        	public void run(){
        		// 64 bytes are requested with a 500 ms timeout; without a connection the array
        		// stays all zero.
        		byte[] bytes = new byte[64];
        		int TIMEOUT = 500;
        		if (connection != null) {
        			connection.bulkTransfer(endpoint,bytes, bytes.length, TIMEOUT);
        			connection.close();
        		}
        		Log.i(TAG,"Probe detected");
        		// getResults runs after 4 s whether or not a transfer happened.
        		getResults(bytes);
        	}
        },4000);
	}
	
	public void getResults(byte[] bytes){
		if(ENTER){
			LayoutInflater factory1 = LayoutInflater.from(this);
			final View textEntryView = factory1.inflate(R.layout.setresultfortest, null);

			DialogInterface.OnClickListener chooseResult = new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog, int whichButton) {
				      	TextView tResult = (TextView) textEntryView.findViewById(R.id.tResult);
				      	String res = tResult.getText().toString();
				      	Log.i(TAG,"Result: "+res);
				      	// The typed text becomes results, which printResult then reports, stores
				      	// and displays.
				      	results = Integer.parseInt(res);
				      	Log.i(TAG,"Result: "+results);
				      	printResult();
				    }
			};
			new AlertDialog.Builder(this)
				.setTitle(R.string.chooseToxin)
				.setView(textEntryView)
			    .setPositiveButton(R.string.ok, chooseResult)
			    .setNegativeButton(R.string.cancel,
			        new DialogInterface.OnClickListener() {
			            public void onClick(
			                    DialogInterface dialog,
			                    int whichButton) {}
			            }).show();
		}else{
		// Math.random() is in [0, 1), so res lies between 0 and 500000 and fits in an int; e.g.
		// 0.0042 gives 2100.
		long res = Math.round(Math.random()*500000);
		results = Integer.valueOf(String.valueOf(res));
		Log.i(TAG,"Result: "+results);
		printResult();
		}
	}
	
	/**
	 * Builds the report fields result, reporter and date (Time.toString of the current moment).
	 * The request runs on a new thread because Android refuses network access on the main thread
	 * from Honeycomb on.
	 */
	public void sendResult(){
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("result", String.valueOf(results));
		map.put("reporter", id);
		Time time = new Time();
		time.setToNow();
		map.put("date", time.toString());
		Log.i(TAG, time.toString());
		
		Thread netThread;
		try {
			netThread = new Thread(new Runnable() {
				public void run() {
						try {


							makeRequest(path + "report", map);
						} catch (Exception e) {
							// Any failure of the request, including an HTTP error status, ends
							// here and is only printed.
							e.printStackTrace();
						}

				}
			});
            netThread.start();
        } catch (Exception e) {
                // Only catches failures in creating or starting the thread, not in the request
                // itself.
                Log.e(TAG, "request failed", e);
        }
	}
	
	/**
	 * Supports plain http on port 80 only; a new manager is built for every request.
	 */
	public ThreadSafeClientConnManager conmanager() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        HttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return cm;
	}
	
	public void makeRequest(final String path, final Map<String, String> map) throws Exception {
        ThreadSafeClientConnManager cm = conmanager();
        final HttpUriRequest request = makePost(path, map);
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, request.getParams());

        BasicResponseHandler responseHandler = new BasicResponseHandler();
        // BasicResponseHandler throws HttpResponseException for a status of 300 or above; a
        // successful body is discarded.
        httpClient.execute(request, responseHandler);
	}
	
    /**
     * Copies each map entry into one JSON object, e.g.
     * {"result":"2100","reporter":"","date":"..."}, and sends it as the body with JSON headers.
     */
    public HttpPost makePost(final String path, final Map<String, String> params) throws JSONException, UnsupportedEncodingException {
    	Log.i(TAG, "Make Post");
    	
        final HttpPost httpost = new HttpPost(path);
                
                Iterator<?> iter = params.entrySet().iterator();
                JSONObject holder = new JSONObject();   
                   
                     while (iter.hasNext()) {
                           Map.Entry<?,?> pairs = (Map.Entry<?,?>)iter.next();
                           holder.put((String)pairs.getKey(), pairs.getValue());
                     }

                     StringEntity se = new StringEntity( holder.toString());  
        
        httpost.setEntity(se);
        httpost.setHeader("Accept", "application/json");
        httpost.setHeader("Content-type", "application/json");
        

        return httpost;
}
	
	public void printResult(){
		
		// The report is sent before local storage and display, on its own thread.
		sendResult();
		
		Map<String, ?> all = prefs.getAll();
		// n counts every key in the default preferences. The existing entries are read from "0" to
		// "n-1", and the new one is written under key n.
		int n = all.size();
		String[] ar = new String[n+1];
		for(int i=0;i<n;i++){
			if(prefs.contains(String.valueOf(i)))
			ar[i] = prefs.getString(String.valueOf(i), "");
		}
		ar[n] = String.valueOf(results)+" of "+Toxin;
		editor.putString(String.valueOf(n), ar[n]);
		// commit() writes synchronously and returns whether the write succeeded, which is logged.
		Log.i(TAG,"Editor commit: "+String.valueOf(editor.commit()));
		
		Log.i(TAG,"Print result");
		toggleProgressBar();
		String text = "Your sample has a result of "+results+" of "+Toxin;
		// Example: with keys "0" and "1" stored, n is 2, the new entry goes to "2", and ar[1] is
		// quoted as the last result. With n at 1, no earlier result is mentioned.
		if(n>1) text = text + ". Your last sample result was "+ar[n-1];
		changeTVText(text);
		resIMG.setVisibility(View.VISIBLE);
		bMean.setVisibility(View.VISIBLE);
		// Above 2000 a01 is shown, from 1001 to 2000 b01, and at 1000 or below gruener_haken.
		if(results>2000){
			Log.i(TAG, "a01");
			resIMG.setImageResource(R.drawable.a01);
		}else if(results>1000){
			resIMG.setImageResource(R.drawable.b01);
			
		}else{
		resIMG.setImageResource(R.drawable.gruener_haken);
		}
	}
	
	/**
	 * Shows the info layout in a dialog that can be dismissed with back.
	 */
	public void info(){

		LayoutInflater factory1 = LayoutInflater.from(this);
		final View textEntryView = factory1.inflate(R.layout.info, null);

		new AlertDialog.Builder(this)
			.setTitle(R.string.meaning)
			.setView(textEntryView)
		    .setCancelable(true).show();
	}

	
	/**
	 * Radio indices 0 to 5 map to toxin names; any other index leaves Toxin unchanged. OK then
	 * schedules the probe read, hides Detect and shows the progress bar; Cancel does nothing.
	 */
	public void chooseCapsule(){
		LayoutInflater factory1 = LayoutInflater.from(this);
		final View textEntryView = factory1.inflate(R.layout.alert_choose_type, null);

		DialogInterface.OnClickListener choose = new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog, int whichButton) {
			      	RadioGroup rbgrp = (RadioGroup) textEntryView.findViewById(R.id.radioGroup1);
					int rbid = rbgrp.getCheckedRadioButtonId();
		            View rb = rbgrp.findViewById(rbid);
		            int idx = rbgrp.indexOfChild(rb);
		            if(idx==0) Toxin = "Aflatoxin";
		            else if(idx==1) Toxin = "Fusarium";
		            else if(idx==2) Toxin = "Patulin";
		            else if(idx==3) Toxin = "Ergot";
		            else if(idx==4) Toxin = "Ochratoxin";
		            else if(idx==5) Toxin = "Citrinin";
		            
			      detectProbe();
			      bDetect.setVisibility(View.INVISIBLE);
			      toggleProgressBar();
			      
			    }
		};
		new AlertDialog.Builder(this)
			.setTitle(R.string.chooseToxin)
			.setView(textEntryView)
		    .setPositiveButton(R.string.ok, choose)
		    .setNegativeButton(R.string.cancel,
		        new DialogInterface.OnClickListener() {
		            public void onClick(
		                    DialogInterface dialog,
		                    int whichButton) {}
		            }).show();
	}


	/**
	 * Receives both attach events and permission answers, since they share one action. It only
	 * logs when EXTRA_PERMISSION_GRANTED is missing or false; the local device does not change the
	 * field of the same name.
	 */
	private final BroadcastReceiver UsbReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
	            synchronized (this) {
	                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    Log.d(TAG, "permission denied for device " + device);
	                }
	            }
	        }
	    }
	};

	/**
	 * Rebuilds the history array the same way as printResult and plots one point per stored entry.
	 */
	public void drawGraph(){
		Map<String, ?> all = prefs.getAll();
		int n = all.size();
		String[] ar = new String[n+1];
		for(int i=0;i<n;i++){
			if(prefs.contains(String.valueOf(i)))
			ar[i] = prefs.getString(String.valueOf(i), "");
		}
		ar[n] = String.valueOf(results)+" of Toxin "+Toxin;
		editor.putString(String.valueOf(n), ar[n]);
		
		// The stored results, the current one included: the number at the start of each entry.
		GraphViewData[] data = new GraphViewData[n];
		// The x value is the entry index; the y value is the leading number, e.g. "2100 of
		// Aflatoxin" gives 2100.0.
		for(int i=0;i<n;i++) data[i] = new GraphViewData(i, Double.parseDouble(ar[i].split(" ")[0]));
		GraphViewSeries resultSeries = new GraphViewSeries(data);
		GraphView graphView = new LineGraphView(
			      this
			      , "GraphViewDemo"
			);
		graphView.addSeries(resultSeries);
		// The chart is shown inside a dialog rather than on the screen itself.
		new AlertDialog.Builder(this).setView(graphView).show();
	}
	
	@Override
	public void onPause() {
	        super.onPause();
	        // Pairs with the registration in onResume so the receiver is only active in the
	        // foreground.
	        unregisterReceiver(UsbReceiver);
	}
	
	@Override
	public void onResume() {
	        super.onResume();
	        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	        registerReceiver(UsbReceiver, filter);
	}
}
