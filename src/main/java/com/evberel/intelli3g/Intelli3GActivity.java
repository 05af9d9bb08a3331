/*
 * Shows the settings fragment in the activity's content area and offers a menu whose log item
 * opens LogActivity; any other menu item falls through to the default handling.
 */
package com.evberel.intelli3g;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher activity: hosts the settings screen, and its menu opens the log screen.
 */
public class Intelli3GActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after a recreation the fragment manager restores the fragment
		// itself, so adding one here would put a second copy on screen.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new Intelli3GPreferenceFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_log)
		{
			startActivity(new Intent(this, LogActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
