/*
 * Shows an ID field and a save button. Saving stores the text under "ID" in the "Prefs"
 * preferences, then starts MainActivity and finishes, so going back does not return here.
 */
package de.tudarmstadt.se.igem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the ID under which the results are reported
 *
 */
public class Scan extends Activity {

	EditText eTID;
	Button bSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		eTID = (EditText) findViewById(R.id.eTID);
		bSave = (Button) findViewById(R.id.bSave);
		bSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// save the ID and go back to the analysis
				getSharedPreferences("Prefs", MODE_PRIVATE).edit().putString("ID", eTID.getText().toString()).commit();
				startActivity(new Intent(Scan.this, MainActivity.class));
				finish();
			}
		});
	}
}
