/*
 * Fills a multi-select preference with the installed apps each time it is clicked. A background
 * task shows a progress dialog, reads the package list and sorts it by label, and sets the entries
 * and values. It then dismisses the dialog and opens the standard list.
 */
package com.evberel.intelli3g.preference;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsListPreference extends MultiSelectListPreference {

    private static final String TAG = AppsListPreference.class.getName();

    private ProgressDialog mProgressDialog;

    public AppsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        new InstalledApps().execute();
    }

    private class InstalledApps extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage("Loading Installed Apps...");
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "Loading installed apps");

            PackageManager pm = getContext().getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // Keyed by label, so the entries sort by label; apps that share a label keep only the
            // last package name.
            Map<String, String> applicationMap = new TreeMap<>();

            for (ApplicationInfo packageInfo : packages) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageInfo.packageName, 0);
                    // Falls back to a fixed label when no info comes back; a package that can't be
                    // found is logged and skipped.
                    applicationMap.put((String)(ai !=null ? pm.getApplicationLabel(ai) : "(Unknown)"), packageInfo.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "No application found", e);
                }
            }

            // The keys and values of one TreeMap iterate in the same order, so each label matches
            // the package name at its index.
            setEntries(applicationMap.keySet().toArray(new CharSequence[applicationMap.keySet().size()]));
            setEntryValues(applicationMap.values().toArray(new CharSequence[applicationMap.values().size()]));

            Log.d(TAG, "Done loading installed apps");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            superOnClick(); // Show dialog window
        }
    }

    /**
     * Reaches the preference's own onClick, which super inside the task class can't do, since
     * there super means AsyncTask.
     */
    private void superOnClick() {
        super.onClick();
    }
}
