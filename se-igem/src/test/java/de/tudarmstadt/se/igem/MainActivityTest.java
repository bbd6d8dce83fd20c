/*
 * Tests the se-igem app's two screens under Robolectric. Scan asks for an ID; MainActivity,
 * started with a saved ID, waits for the handheld, reads a result and reports it with that ID.
 * start() saves the ID, launches through Launcher and idles past the 2 s detection wait. Tests
 * then click, answer dialogs and idle 4 s for the reading; the handheld's byte 1 holds the result
 * as an ASCII digit.
 */
package de.tudarmstadt.se.igem;

import static de.tudarmstadt.host.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.tudarmstadt.host.Handheld;
import de.tudarmstadt.host.Launcher;
import de.tudarmstadt.host.Reports;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Handheld.Manager.class, Handheld.Connection.class})
public class MainActivityTest {

	// The same file and key that Scan saves to, so tests can set or clear the ID directly.
	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	MainActivity main;

	/** Starts the app with this ID saved and waits for the handheld detection. */
	void start(String id) throws Exception {
		prefs.edit().putString("ID", id).commit();
		main = (MainActivity) Launcher.launch();
		idle(2000);
	}

	boolean shown(int id) {
		return main.findViewById(id).isShown();
	}

	String instruction() {
		return ((TextView) main.findViewById(R.id.tVInstruction)).getText().toString();
	}

	@Test
	public void startWithoutIdOpensScan() throws Exception {
		// A fresh test has no ID saved, so the launch chain ends at Scan.
		assertTrue(Launcher.launch() instanceof Scan);
	}

	@Test
	public void scanSavesTheIdAndAnEmptyOneLeadsBack() throws Exception {
		for (String id : new String[] {"42", ""}) {
			Scan scan = (Scan) Launcher.launch();
			((EditText) scan.findViewById(R.id.eTID)).setText(id);
			scan.findViewById(R.id.bSave).performClick();
			assertTrue(scan.isFinishing());
			assertEquals(id, prefs.getString("ID", null));
			// An empty ID still reaches MainActivity, which starts Scan again, so follow ends
			// there; with "42" it stays in MainActivity.
			assertEquals(id.isEmpty() ? Scan.class : MainActivity.class,
					Launcher.follow(shadowOf(scan).getNextStartedActivity()).getClass());
			// Cleared so that the next round's launch finds no ID and opens Scan again.
			prefs.edit().clear().commit();
		}
	}

	@Test
	public void startWithIdShowsDetect() throws Exception {
		start("42");
		assertTrue(shown(R.id.pBDone) && shown(R.id.bDetect));
		assertEquals("Please put the capsule into the handheld", instruction());
	}

	@Test
	public void detectReportsTheDigitAtByteOne() throws Exception {
		// Registered with permission before start(), so detection finds it; byte 1 is the digit
		// '7'.
		Handheld.plugIn(new byte[] {0, '7'});
		try (Reports reports = new Reports()) {
			start("42");
			main.path = reports.url;
			main.findViewById(R.id.bDetect).performClick();
			idle(4000);
			// The '7' at byte 1 becomes the number 7.
			assertEquals(7, main.results);
			assertTrue(shown(R.id.bMean) && shown(R.id.bDone) && !shown(R.id.bDetect));
			JSONObject report = new JSONObject(reports.first());
			assertEquals("7", report.getString("result"));
			// The reporter is the saved ID.
			assertEquals("42", report.getString("reporter"));
			// digits 1 to 3 are toxin levels, shown with the warning
			main.getResults(new byte[] {0, '2'});
			assertEquals("Result\nToxin level 2\nDo not eat the sample.", instruction());
		}
	}

	@Test
	public void detectWithoutPermissionAsksForTheCapsuleAgain() throws Exception {
		// Added without permission, so Handheld.Manager.openDevice returns null and nothing is
		// read.
		shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(Handheld.device(new byte[] {0, '7'}), false);
		start("42");
		main.findViewById(R.id.bDetect).performClick();
		idle(4000);
		assertEquals("No result was read. Please put the capsule into the handheld", instruction());
		assertTrue(shown(R.id.bDetect));
	}

	@Test
	public void meaningShowsTheIdAndChangeOpensScan() throws Exception {
		start("42");
		main.findViewById(R.id.bMean).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// The meaning dialog's view is an EditText filled with the saved ID.
		assertEquals("42", ((EditText) shadowOf(info).getView()).getText().toString());
		// The negative button finishes the activity and starts Scan so the ID can be changed.
		info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(main.isFinishing());
		assertEquals(Scan.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuChoosesTheCapsule() throws Exception {
		start("42");
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.choose));
		AlertDialog capsule = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) capsule.findViewById(R.id.spinnerTox)).setSelection(5);
		capsule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Your selected toxin: Citrinin", ((TextView) main.findViewById(R.id.tVToxin)).getText().toString());
		assertTrue(shown(R.id.bDetect));
	}

	@Test
	public void doneStartsANewAnalysis() throws Exception {
		start("42");
		main.path = "http://127.0.0.1:1/";
		// Passing bytes directly skips the handheld read, so the digit 5 gives a result at once.
		main.getResults(new byte[] {0, '5'});
		assertTrue(!shown(R.id.pBDone) && !shown(R.id.bDetect));
		main.findViewById(R.id.bDone).performClick();
		assertTrue(shown(R.id.pBDone) && shown(R.id.bDetect));
		assertEquals("Please put the capsule into the handheld", instruction());
	}

	@Test
	public void recreatedActivityKeepsItsState() {
		prefs.edit().putString("ID", "42").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// state is set on the first instance; after recreate, get() returns a new instance, so the
		// 1 and the hidden bDetect must carry over through the recreation.
		controller.get().state = 1;
		controller.recreate();
		idle(2000);
		assertEquals(1, controller.get().state);
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.bDetect).getVisibility());
	}
}
