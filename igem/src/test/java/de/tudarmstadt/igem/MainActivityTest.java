/*
 * Tests the igem app's MainActivity end to end under Robolectric. Each test plugs in the handheld
 * with permission, launches the app through Launcher, then drives it by clicking views, answering
 * dialogs and advancing the main looper with idle(). toResult() walks the USB path to a Patulin
 * result, and later tests start from there to check the result text, the stored history, the
 * images, the graph and the report.
 */
package de.tudarmstadt.igem;

import static de.tudarmstadt.host.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import de.tudarmstadt.host.Handheld;
import de.tudarmstadt.host.Launcher;
import de.tudarmstadt.host.Reports;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs Handheld's shadows, so openDevice checks permission and bulk reads return the
 * plugged-in bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Handheld.Manager.class, Handheld.Connection.class})
public class MainActivityTest {

	MainActivity main;
	UsbDevice handheld;
	// Past results sit under the keys "0", "1" and so on as "value of toxin", and a new one goes
	// under the next key; Robolectric resets preferences between tests, so each test starts with
	// an empty history.
	SharedPreferences history = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void start() throws Exception {
		// Plugged in with permission before the launch, so the activity can find and open it; the
		// handheld sends 64 zero bytes.
		handheld = Handheld.plugIn(new byte[64]);
		main = (MainActivity) Launcher.launch();
		// results go to this machine, where no server listens unless a test starts one
		main.path = "http://127.0.0.1:1/";
	}

	View view(int id) {
		return main.findViewById(id);
	}

	TextView instruction() {
		return (TextView) view(R.id.tVInstruction);
	}

	void choose(int radio) {
		view(R.id.detectButton).performClick();
		// With radio 0, no option is checked and OK is clicked on the choice as it stands.
		if (radio != 0) ((RadioButton) view(radio)).setChecked(true);
		view(R.id.btnOK).performClick();
	}

	static AlertDialog ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle(0) runs what the click posted to the main thread before the test checks the screen.
		idle(0);
		return dialog;
	}

	/** USB detection from the main page up to the result of Patulin. */
	void toResult() {
		choose(R.id.radioUSB);
		view(R.id.bDone).performClick();
		assertEquals(View.INVISIBLE, view(R.id.bDone).getVisibility());
		assertTrue(view(R.id.pBDone).isShown());
		idle(2000);
		assertEquals("Please put the capsule into the handheld", instruction().getText().toString());
		assertTrue(view(R.id.bDetect).isShown() && !view(R.id.pBDone).isShown());
		view(R.id.bDetect).performClick();
		// Checking radio2 picks Patulin, the toxin that the result text asserted later names.
		AlertDialog toxins = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) toxins.findViewById(R.id.radio2)).setChecked(true);
		ok(toxins);
		// The 4 s cover the reading and the display of the result.
		idle(4000);
	}

	@Test
	public void startShowsTheMainPage() {
		for (int id : new int[] {R.id.teamButton, R.id.wikiButton, R.id.detectButton, R.id.toxinInfoButton}) {
			assertTrue(view(id).isShown());
		}
	}

	@Test
	public void pageButtonsOpenTheBrowser() {
		view(R.id.teamButton).performClick();
		view(R.id.wikiButton).performClick();
		view(R.id.toxinInfoButton).performClick();
		// Started intents come out in the order they were started, so these URLs belong to the
		// team, wiki and toxin info buttons in turn.
		for (String url : new String[] {"http://www.youtube.com/watch?v=JMhTVSARACU",
				"http://wiki.igem-team.example/", "http://wiki.igem-team.example/team"}) {
			Intent browse = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			assertEquals(url, browse.getDataString());
		}
	}

	@Test
	public void detectStartsTheChosenCommunication() throws Exception {
		// With nothing checked, OK does not leave the choice screen, so btnOK is still found.
		choose(0);
		assertNotNull(view(R.id.btnOK));
		((RadioButton) view(R.id.radioUSB)).setChecked(true);
		view(R.id.btnOK).performClick();
		assertNotNull(view(R.id.bDone));
		// A fresh activity, because the USB choice replaced the content view.
		main = (MainActivity) Launcher.launch();
		choose(R.id.radioBT);
		assertNotNull(view(R.id.txtViewbt));
	}

	@Test
	public void usbDetectionGivesTheResultOfTheChosenToxin() {
		toResult();
		// The first argument is the failure message, so a failure shows the actual text.
		assertTrue(instruction().getText().toString(), instruction().getText().toString().matches("Your sample has a result of \\d+ of Patulin"));
		assertNotNull(main.connection);
		// without the handheld's permission nothing opens, and the result still comes
		shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE)).revokePermission(handheld, main.getPackageName());
		// chooseCapsule reopens the toxin dialog, and ok confirms the choice already made.
		main.chooseCapsule();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		idle(4000);
		assertNull(main.connection);
		// The trailing ".*" lets text follow the result, such as a quote of the previous one.
		assertTrue(instruction().getText().toString().matches("Your sample has a result of \\d+ of Patulin.*"));
	}

	@Test
	public void typedResultsQuoteTheLastAndShowTheirImage() {
		// Two earlier results under "0" and "1"; the one under "1" is quoted as the last, and the
		// new result goes under "2".
		history.edit().putString("0", "700 of Ergot").putString("1", "900 of Ergot").commit();
		// With ENTER set, toResult ends in a dialog whose tResult field gives the value.
		main.ENTER = true;
		toResult();
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tResult)).setText("1500");
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Your sample has a result of 1500 of Patulin. Your last sample result was 900 of Ergot",
				instruction().getText().toString());
		assertEquals("1500 of Patulin", history.getString("2", null));
		ImageView image = (ImageView) view(R.id.result);
		// Traced values: 1500 gives b01, 800 gives gruener_haken and 2500 gives a01.
		assertEquals(R.drawable.b01, shadowOf(image.getDrawable()).getCreatedFromResId());
		// getResults(null) opens the typing dialog again for another value.
		main.getResults(null);
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tResult)).setText("800");
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(R.drawable.gruener_haken, shadowOf(image.getDrawable()).getCreatedFromResId());
		main.getResults(null);
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tResult)).setText("2500");
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(R.drawable.a01, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void resultIsReported() throws Exception {
		try (Reports reports = new Reports()) {
			main.path = reports.url;
			toResult();
			JSONObject report = new JSONObject(reports.first());
			assertEquals(String.valueOf(main.results), report.getString("result"));
			// The igem app reports an empty reporter, whereas se-igem sends the saved ID.
			assertEquals("", report.getString("reporter"));
		}
	}

	@Test
	public void meaningShowsTheInfo() {
		toResult();
		view(R.id.bInfo).performClick();
		assertEquals(R.id.LInfo, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().getId());
	}

	@Test
	public void graphPlotsTheStoredResults() {
		history.edit().putString("0", "800 of Ergot").putString("1", "1500 of Ergot").commit();
		toResult();
		view(R.id.result).performClick();
		GraphView graph = (GraphView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(graph.isShown());
		GraphView.GraphViewData[] points = graph.series.get(0).values;
		// The two stored results come first in key order, and the new result is last.
		assertEquals(3, points.length);
		assertEquals(800, points[0].valueY, 0);
		assertEquals(1500, points[1].valueY, 0);
		assertEquals(main.results, points[2].valueY, 0);
	}

	@Test
	public void bluetoothShowsEachLineFromTheModule() throws Exception {
		choose(R.id.radioBT);
		// btSocket and sb are private, so reflection reads them; Robolectric's shadow socket
		// reports itself as connected.
		BluetoothSocket socket = ReflectionHelpers.getField(main, "btSocket");
		assertTrue(socket.isConnected());
		TextView text = (TextView) view(R.id.txtViewbt);
		// an empty line, then a line in two chunks
		shadowOf(socket).getInputStreamFeeder().write("\r\n12".getBytes());
		// sb collects the unfinished line. The loop waits up to 100 × 50 ms for the reader thread;
		// sleep lets that thread read, and idle(0) runs the updates it posts.
		for (int i = 0; i < 100 && !ReflectionHelpers.getField(main, "sb").toString().equals("12"); i++) {
			Thread.sleep(50);
			idle(0);
		}
		// The empty line adds nothing, and "12" has no line end yet, so only the prefix shows.
		assertEquals("Data from Arduino: ", text.getText().toString());
		// "3\r\n" ends the line, which then shows as "123" after the prefix.
		shadowOf(socket).getInputStreamFeeder().write("3\r\n".getBytes());
		for (int i = 0; i < 100 && !text.getText().toString().endsWith("123"); i++) {
			Thread.sleep(50);
			idle(0);
		}
		assertEquals("Data from Arduino: 123", text.getText().toString());
	}

	@Test
	public void usbAttachUsesTheAttachedDevice() throws Exception {
		UsbDevice attached = Handheld.device(new byte[64]);
		// follow builds a new MainActivity from the attach intent that carries the device; it is a
		// new instance, so its path is set again.
		main = (MainActivity) Launcher.follow(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.setClass(main, MainActivity.class).putExtra(UsbManager.EXTRA_DEVICE, attached));
		main.path = "http://127.0.0.1:1/";
		toResult();
		// The activity keeps the very device object from the intent extra, not the one plugged in
		// by start().
		assertSame(attached, main.device);
		assertNotNull(main.connection);
	}

	@Test
	public void optionsMenuIsMain() {
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
	}
}
