package de.tudarmstadt.se.igem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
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
 * Main Activity
 *
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends Activity {
    
	int START_REDELIVER_INTENT = 3;
	boolean DEBUG = true;
	boolean ENTER = false;
	int state = 0;
	int max_memory =40;
	String TAG="IGEM Main";
	private static final boolean forceClaim = true;
	int productID = 9308;
	String store = "store";
	String Toxin = "undefined";
	int results = 0;
	String id = "";
	String path = "http://www.biosensor.example/";
	/**
	 * This action string is the same one the receiver registered in onResume filters on, so the
	 * permission reply sent through mPermissionIntent reaches mUsbReceiver and matches the check
	 * in onReceive.
	 */
	private static final String ACTION_USB_PERMISSION =
	    "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	PendingIntent mPermissionIntent;
	
	TextView tVInstruction;
	ProgressBar pBDone;
	Button bDetect;
	Button bMean;
	Button bDone;
	ImageView resIMG;
	UsbDevice device;
	UsbEndpoint endpoint;
	UsbManager manager;
	UsbDeviceConnection connection;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	Handler h;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		editor =prefs.edit();
		id =prefs.getString("ID","no ID was saved");
		if(id.equals("no ID was saved")||id.equals("")){
			// finish() does not end onCreate, so the view setup below still runs for this instance
			// while Scan is started.
			this.finish();
			Intent startScan = new Intent(this,Scan.class);
            startActivity(startScan);
		}
		tVInstruction = (TextView) findViewById(R.id.tVInstruction);
		pBDone = (ProgressBar) findViewById(R.id.pBDone);
		bDetect = (Button) findViewById(R.id.bDetect);
		bMean = (Button) findViewById(R.id.bMean);
		bDone = (Button) findViewById(R.id.bDone);
		resIMG = (ImageView) findViewById(R.id.resIMG);
		bDetect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				detectProbe();

				
			}
		});
		bDone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startAnalyzing();
				
			}
		});
		bMean.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				info();
				
			}
		});
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		// nothing is retained on the first start
		Object retained = getLastNonConfigurationInstance();
		if(retained!=null){
			// This unboxes the Integer that onRetainNonConfigurationInstance returned before the
			// configuration change.
			state = (Integer)retained;
		}
		// Only state 0 starts handheld detection. A retained non-zero state skips it after
		// rotation.
		if(state==0){
			detectHandheld();
		}
		
	}

    /**
     * Toggles the visibility of the Indeterminate Progress Bar
     */
	
    private void toggleProgressBar() {
        // This flips relative to the current state, so any visibility other than VISIBLE,
        // including GONE, becomes VISIBLE. Callers rely on startAnalyzing showing the bar and
        // getResults hiding it.
        switch (pBDone.getVisibility()) {
           case View.VISIBLE:
                pBDone.setVisibility(View.INVISIBLE);
			break;
			default:
				pBDone.setVisibility(View.VISIBLE);
				break;
		}
        
    }

    private void changeTVText(String s){
    	tVInstruction.setText(s);
    }
    /**
     * Function for the actionbar menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.choose) chooseCapsule();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Method to detect the Handheld and request permission for it,
	 * after a delay the analysis will start
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void detectHandheld(){
		Log.i(TAG,"Start detection");
		if(device==null){
			manager = (UsbManager) getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			// The handheld is the device whose product id is productID. The lookup is skipped
			// once device is set.
			for(UsbDevice d : deviceList.values()) if(d.getProductId()==productID) device = d;
			//request the permission for the device
			if(device!=null)manager.requestPermission(device, mPermissionIntent);
		}
		// The handler is created here, and detectProbe posts to it. detectHandheld must therefore
		// run before detectProbe, or h is still null.
		h = new Handler();
		// startAnalyzing runs after 2000 ms whether or not the device was found or permission was
		// granted.
		h.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				Log.i(TAG,"Device detected");				
				startAnalyzing();
			}
		}, 2000);
	}
	
	/**
	 * After the handheld detection, asks the user to put the capsule into the handheld
	 */
	public void startAnalyzing(){
		Log.i(TAG,"Start analyzing");
		toggleProgressBar();
		changeTVText("Please put the capsule into the handheld");
		bDetect.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Method to detect the probe and start transfer
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void detectProbe(){
		Log.i(TAG,"Start detection");
		if(device!=null){
		    // The interface and endpoint are opened only when the product id equals productID.
		    // Otherwise, or without the permission, connection stays null.
		    if(device.getProductId()==productID){
			    UsbInterface intf = device.getInterface(0) ;
			    endpoint = intf.getEndpoint(0);
			            
			    connection = manager.openDevice(device);
			    //claim exclusive access to this device
			    if(connection!=null) connection.claimInterface(intf, forceClaim);
		    }
		}
		// The transfer runs 4000 ms after the button press, on the main thread through h.
		h.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				// If there is no connection, the buffer stays all zero and is still passed to
				// getResults.
				byte[] bytes = new byte[64];
				if(connection!=null){
			        int TIMEOUT = 500;
			        //transfer the data from Probe to array
			        connection.bulkTransfer(endpoint, bytes, bytes.length, TIMEOUT);
			        connection.close();
				}
				Log.i(TAG,"Probe detected");
				getResults(bytes);
			}
		}, 4000);
	}

	/**
	 * This method reads the result from bytearray
	 * @param bytes is the data from the probe
	 */
	
    public void getResults(byte[] bytes){
    	byte[] resOBJ = new byte[1];
    	resOBJ[0] = bytes[1];
    	toggleProgressBar();
    	// Byte 1 is read as a single text character and parsed as a digit, e.g. byte 0x35 ('5')
    	// gives 5. Any byte that is not an ASCII digit, including the zero left when no transfer
    	// happened, gives no result, and the analysis starts again.
    	try {
    		results =Integer.parseInt(new String(resOBJ));
    	} catch (NumberFormatException e) {
    		startAnalyzing();
    		changeTVText("No result was read. Please put the capsule into the handheld");
    		return;
    	}
    	
    	printResult();

    }
    /**
     * This method starts sending result to the server
     */
    public void sendResult(){
    	// The map is final so the worker thread can capture it. Later changes to results or id do
    	// not affect an already built map.
    	final Map<String, String> map = new HashMap<String, String >();
    	
	     	map.put("result", String.valueOf(results));
	     	map.put("reporter", id);
	     	Time time = new Time();
	     	time.setToNow();
	     	map.put("date", time.toString());
	     	Log.i(TAG,time.toString());
	     	
	        try {
	        	 // The request runs off the main thread. Exceptions thrown inside it are only
	        	 // printed there; the outer catch sees only failures to start the thread.
	        	 Thread t = new Thread(new Runnable() {
	     			
	     			@Override
	     			public void run() {
	     				try {
							makeRequest(path+"report", map );
						} catch (Exception e) {
							e.printStackTrace();
						}
	     			}
	     		});
	        	 t.start();
	        } catch (Exception e) {
	            Log.e(TAG, "request failed", e);
	        }
    	 

    }
    /**
     * sets a connection manager for the httpclient
     * @return the connection manager
     */
    public ThreadSafeClientConnManager conmanager(){
       	SchemeRegistry schemeRegistry = new SchemeRegistry();
	    	// Only plain http on port 80 is registered, so a request to another scheme has no
	    	// matching socket factory. Each call builds a new manager.
	    	schemeRegistry.register(new Scheme("http",
	    			PlainSocketFactory.getSocketFactory(), 80));
	    	HttpParams params = new BasicHttpParams();
	 
    	    ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
            		schemeRegistry);
    	return cm;
    }
    
    /**
     * prepares a http client and a post request to a given url from a given map,
     * and executes the request
     * @param url
     * @param map
     * @throws Exception
     */
    public void makeRequest(String url, Map<String, String> map)
            throws Exception {
    	ThreadSafeClientConnManager cm = conmanager();
    	HttpUriRequest request = makePost(url, map);
        final HttpClient httpClient = new DefaultHttpClient(cm, request.getParams());
        ResponseHandler<String> resHandler = new BasicResponseHandler();
        httpClient.execute(request, resHandler);
    }
    
    /**
     * Makes a post with a stringEntity from a json
     * @param url
     * @param map
     * @return
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public HttpPost makePost(String url, Map<String, String> map ) throws JSONException,UnsupportedEncodingException {

    	Log.i(TAG,"Make Post");
    	HttpPost httpost = new HttpPost(url);
    	Iterator<?> iter = map.entrySet().iterator();	 
	 
    	  // Each map entry becomes one JSON string field. Keys cannot repeat because they come
    	  // from a Map.
    	  JSONObject holder = new JSONObject(); 
    	    
    	  while (iter.hasNext()) {
    	   @SuppressWarnings("rawtypes")
		Map.Entry pairs = (Map.Entry)iter.next();
    		  String key = (String) pairs.getKey();
    		  Object value = pairs.getValue();
    		  holder.put(key, value);
    	  }
    	  StringEntity se = new StringEntity(holder.toString());
          // Set the httpPost entity as our created JSON
          httpost.setEntity(se);
    	  httpost.setHeader("Accept", "application/json");
    	  httpost.setHeader("Content-type", "application/json");
    	  return httpost;
}
    /**
     * This method prints the result to the screen
     */
    public void printResult(){

    	String equi = "";
    	bDone.setEnabled(false); 
    	// Results 1 to 3 are the levels ST1 to ST3. bDone is disabled first and re-enabled only
    	// when nothing matches, so its enabled state decides below whether to send the result or
    	// show the matching text.
    	switch(results){
    	case 1:
    		equi=this.getString(R.string.ST1);
    		break;
        case 2:
        	equi=this.getString(R.string.ST2);
        	break;
    	case 3:
        	equi=this.getString(R.string.ST3);
        	break;
    	default:
    		bDone.setEnabled(true);
    	}
    	if(bDone.isEnabled()){
    		sendResult();
    	}else{
    		tVInstruction.setText(getText(R.string.title_activity_result)+"\n"+equi+"\n"+getText(R.string.danger));
    	}
     	bDetect.setVisibility(View.INVISIBLE);
     	bMean.setVisibility(View.VISIBLE);
    	bDone.setVisibility(View.VISIBLE);
    }
    public void info(){

    	final Intent startScan = new Intent(this,Scan.class);
        // The edited text is never read back. Only the negative button acts, restarting Scan.
        EditText ID = new EditText(this);
        ID.setText(id);
        AlertDialog builder = new AlertDialog.Builder(this)
        .setTitle(getText(R.string.info_text))
        .setNeutralButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .setNegativeButton(getText(R.string.change),new DialogInterface.OnClickListener() {
            // restart the scan to change the ID
            public void onClick(DialogInterface dialog, int which) {
                finish();
                startActivity(startScan);
            }
        })
        .setView(ID)
        .show();
    	
    }
    public void chooseCapsule(){
    	
    	LayoutInflater li = LayoutInflater.from(this);
		final View prompt = li.inflate(R.layout.capsule, null);

    	final Spinner spinner = (Spinner) prompt.findViewById(R.id.spinnerTox);
    	// Create an ArrayAdapter using the string array and a custom spinner layout
    	final ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this,R.array.toxine, R.layout.spinnerdropdown);
    	// Apply the adapter to the spinner
    	spinner.setAdapter(adapter);
    	AlertDialog builder = new AlertDialog.Builder(this)
        .setView(prompt)
        .setTitle(getText(R.string.title_activity_scan))
        .setCancelable(true)
        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
            // take over the selected toxin
            public void onClick(DialogInterface dialog, int which) {
            	String optionSelected = String.valueOf(spinner.getSelectedItem());
            	Toxin = optionSelected;
                ((TextView) findViewById(R.id.tVToxin)).setText("Your selected toxin: "+Toxin);
                bDetect.setVisibility(View.VISIBLE);
                bDone.setVisibility(View.INVISIBLE);
            }
        })
        .create();
        builder.show();  
    }
	// We disable the USB Receiver, as the app is no longer in the foreground
	@Override
	public void onPause() {
		super.onPause();
		// This must stay paired with the registration in onResume. Unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		unregisterReceiver(mUsbReceiver);
	}

	// Start the app again in the foreground and activate the USB-Detection
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		registerReceiver(mUsbReceiver, filter);
	}
	// Register for the USB-Detection event
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if (ACTION_USB_PERMISSION.equals(action)) {
	            synchronized (this) {
	            	//Get the Handheld
	                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    Log.d(TAG, "permission denied for device " + device);
	                }
	            }
	        }
	    }
	};
	// Use the Instance mechanism to prevent multiple start-ups after rotating the display
    @Override
    public Object onRetainNonConfigurationInstance() {
        return this.state;
    }

    
}
