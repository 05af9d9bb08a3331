/*
 * Shows the app's switch log in a list, newest entry first, and lets the user wipe it. Every entry
 * comes from NetUtils.readLogs, which parses the private log file, and the clear menu action
 * empties that file through NetUtils.clearLogs.
 */
package com.evberel.intelli3g;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LogActivity extends Activity
{
	private ListView	mListView;
	private NetUtils	mUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);

		mUtils = new NetUtils(this);

		mListView = findViewById(R.id.log_list);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, mUtils.readLogs());
		mListView.setAdapter(adapter);
	}

	/**
	 * Rebuilding the adapter here picks up entries written while the activity was hidden; on first
	 * launch the file is read both in onCreate and here.
	 */
	@Override
	protected void onResume()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, mUtils.readLogs());
		mListView.setAdapter(adapter);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;
		switch (item.getItemId())
		{
			case R.id.action_clear:
				mUtils.clearLogs();
				// An adapter with no data is set directly rather than re-reading the file that was
				// just emptied.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item);
				mListView.setAdapter(adapter);
				retVal = true;
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;

	}

}
