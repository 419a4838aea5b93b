package com.welvavex.unity.ui;

import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.WorkData;

import java.util.Calendar;

/**
 * Startup checks. A false result means an error dialog has already been shown.
 */
public class AppLaunchedChecks {

	
	/**
	 * Check that the database can be accessed after the app version changed.
	 * @return true if the check is successful, otherwise false
	 */
	public static boolean checkDb() {
		String curVersion = Platform.getInstance().getVersionAndBuild();
		String prevVersion = PrefUtils.getInstance().getStringPref(State.Prefs.pk_app_version.name(), null);
		// Also runs on first launch, when no version is stored and prevVersion is null.
		if (!curVersion.equals(prevVersion)) {
			LogUtils.i("App version changed from "+prevVersion+" to "+curVersion);
			try
			{
				  // make sure the app doesn't crash on first access to the db with a bad file
				WorkData.queryLastSyncDate(-1);
                ConfigData.queryLastConfigSync(-1);
                ConfigData.queryFormDefinition(true , -1);
			}
			catch(Exception re)
			{
				//throw an error and don't load any data if the db is corrupt
				final String errMsg = re.getMessage();
				LogUtils.e("RuntimeException accessing database on first launch: "+errMsg, re);

				//copy the db file to be recovered if possible
				final boolean dbBackupOk = State.getInstance().copyDBFilesToSdCard();
				final String appName = Platform.getInstance().getString(R.string.app_name);
				String msg = null;
				// This one error message gets its own dialog text. Otherwise the text depends on
				// whether the backup copy succeeded.
				if ("ERROR_CODE_D_03024".equals(errMsg) ) {
					LogUtils.e("Advising client to upgrade to interim build");
					msg = Platform.getInstance().getString(R.string.er_db_corrupt_use_build_1_6_2, appName);
				} else if (dbBackupOk) {
					msg = Platform.getInstance().getString(R.string.er_db_corrupt_with_backup, appName);
				} else {
					msg = Platform.getInstance().getString(R.string.er_db_corrupt, appName);
				}

				final String title = Platform.getInstance().getString(R.string.er_db_corrupt_title);
				BaseUiUtils.getInstance().show(new DialogArgs<String>(title, msg).setDelay(true));
				return false;	
			}

			// The version is saved only after the probe succeeds, so a failed check repeats on
			// every launch.
			PrefUtils.getInstance().setStringPref(State.Prefs.pk_app_version.name(), curVersion);
		}
		return true;
	}
	
	/**
	 * A quick version check for a date.  Currently we just enforce some arbitrary date.
	 * It is possible that the system is set to a wrong time/date which causes unhandled
	 * issues.
	 * @return true if the system date is plausible, otherwise false
	 */
	public static boolean checkSystemDate() {
		int currentYear = 0;
		int currentMonth = 0;
		
		//get the current time
		Calendar date = Calendar.getInstance();
		currentYear = date.get( Calendar.YEAR);
		currentMonth = date.get( Calendar.MONTH);
		
		// Calendar.MONTH is zero-based, so 6 is July. Any date up to the end of July 2016 is
		// rejected, while August 2016 (month 7) passes. The log adds 1 to show the calendar month.
		if (currentYear < 2016 || (currentYear == 2016 && currentMonth <= 6)) {
			LogUtils.e("Invalid system date: " + currentYear + " month: " + (currentMonth + 1));
			String title = Platform.getInstance().getString(R.string.er_system_date_title);
			String errMessage = Platform.getInstance().getString(R.string.er_system_date);

			//Let the user know
			BaseUiUtils.getInstance().show(new DialogArgs<String>(title, errMessage).setDelay(true));
			return false;
		}
		
		return true;
	}
}
