/*
 * Builds the app's settings screen: on Honeycomb and later it is hosted in PreferencesFragment,
 * and on older versions the activity loads it directly. Both paths fill the same static preference
 * fields, so the static helpers below work against whichever one built the screen. Turning sync on
 * runs a Play Services check, then the account picker, then a background token fetch in
 * LongRunning. A recoverable auth error opens a consent screen whose answer comes back through
 * onActivityResult. Success ends in setAccount, which stores the account and configures
 * ContentResolver sync. While resumed, the activity listens to the default shared preferences and
 * rewrites each preference summary from the stored values.
 */
package com.aldevia.ui;

import static com.aldevia.util.LogUtils.LOGD;
import static com.aldevia.util.LogUtils.LOGE;
import static com.aldevia.util.LogUtils.makeLogTag;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.aldevia.R;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.DownloadAppImagesTask;
import com.aldevia.util.IconPreferenceScreen;
import com.aldevia.util.UIUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The application preference activity.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Log tag passed to LOGD and LOGE throughout the activity, the fragment and LongRunning.
	 */
	static final String TAG = makeLogTag(PreferencesActivity.class);
	
	/**
	 * Account types the picker may offer, passed as allowableAccountTypes in both picker intents,
	 * so only Google accounts are listed.
	 */
	public final static String[] ACCOUNT_TYPE = new String[] { "com.google" };
	
	// Account picking states
	private static final int STATE_IDLE = 0;
	private static final int STATE_PICKING_ACCOUNT = 1;
	private static final int STATE_PICKED_ACCOUNT = 3;
	
	// Activity request codes
	private static final int ACCOUNT_PICKER = 0;
	/**
	 * Request codes that onActivityResult switches on: ACCOUNT_PICKER for the picker,
	 * AUTHORIZATION_REQUEST for the token consent screen and GOOGLE_PLAY_SERVICES_REQUEST for the
	 * Play Services error dialog.
	 */
	private static final int AUTHORIZATION_REQUEST = 1;
	private static final int GOOGLE_PLAY_SERVICES_REQUEST = 2;
	
	/**
	 * Static so the activity, the fragment and the static helpers share one set; the fragment's
	 * onCreate or the legacy onCreate assigns the preference fields, and mAccountName carries the
	 * picked account from onActivityResult into LongRunning and setAccount.
	 */
	private static GoogleAccountManager mAccountManager;
	private static String mAccountName;
	private static PreferenceScreen mPreferenceScreen;
	private static int mState;
	private static Preference mAccountPreference;
	private static ListPreference mSyncFrequencyPreference;
	private static CheckBoxPreference mSyncSwitch;
	private static ListPreference mMassPreference;
	private static Preference mDownloadStatusPreference;
	private static Preference mSyncStatusPreference;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
        // Headers come from XML only where the platform supports them; getIntent below still asks
        // for no headers, so the fragment is shown directly.
        if (UIUtils.hasHoneycomb()) {
            loadHeadersFromResource(R.xml.preference_headers, target);
        }
    }
	
	/*
     * Forces the preferences fragment to be shown directly, without headers.
     */
    @Override
    public Intent getIntent() {
        // Copies the launching intent and adds the fragment extras, so the platform opens
        // PreferencesFragment at once; isValidFragment must accept that same class name or the
        // platform will not create it.
        Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT, PreferencesFragment.class.getName());
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        return modIntent;
    }
    
    @TargetApi(14)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is inflated only from Gingerbread on; the share action provider exists only
    	// from ICS on, so the share intent is attached only there.
    	if (UIUtils.hasGingerbread()) {
    		getMenuInflater().inflate(R.menu.settings_options, menu);
            if (UIUtils.hasICS()) {
            	MenuItem shareItem = menu.findItem(R.id.menu_share);
            	
            	// Fetch the ShareActionProvider
                ShareActionProvider mShareActionProvider =  (ShareActionProvider) shareItem.getActionProvider();
                
                // Plain-text ACTION_SEND intent carrying the app's store link, handed to the
                // provider so the share item offers matching apps.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "FitLog https://play.google.com/store/apps/details?id=com.aldevia.personal");
                mShareActionProvider.setShareIntent(shareIntent);
            }
    	}
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Only the refresh item is handled here; every other item falls through to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			AccountUtils.TriggerRefresh(this);
			handled = true;
			break;
		}

		if (handled)
			return handled;

		return super.onOptionsItemSelected(item);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before anything calls getPreferenceAccount, which reads mAccountManager, so it
		// comes ahead of both setup paths.
		mAccountManager = new GoogleAccountManager(this);
		
		// Below Honeycomb the activity builds the screen itself; from Honeycomb on,
		// PreferencesFragment.onCreate does the same setup instead.
		if (!UIUtils.hasHoneycomb()) {
			// Load the legacy preferences
			addPreferencesFromResource(R.xml.preferences);
	        
	        mPreferenceScreen = getPreferenceScreen();
	        
	        mState = STATE_IDLE;
	        
	        // Initialize account preference
		    mAccountPreference = (Preference)findPreference("chosen_account");
		    
		    // Init sync frequency preference
		    mSyncFrequencyPreference = (ListPreference)findPreference("sync_frequency_preference");
		    
		    // Init sync preference
		    mSyncSwitch = (CheckBoxPreference)findPreference("sync_switch");
		    mSyncSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Turning sync on marks the app online and starts the account flow; turning it
					// off only marks it offline. Returning true lets the checkbox store the new
					// value.
					if (newValue instanceof Boolean) {
						Boolean value = (Boolean)newValue;
						if (value) {
							LOGD(TAG, "Set On!!");
							AccountUtils.setOnline(PreferencesActivity.this);
							chooseAccount(PreferencesActivity.this);
						} else {
							LOGD(TAG, "Set Off");
							AccountUtils.setOffline(PreferencesActivity.this);
						}
					}
					
					return true;
				}
			});
		    
		    // Init sync status
		    mSyncStatusPreference = findPreference("last_sync");
		    
		    // Init mass preference
		    mMassPreference = (ListPreference)findPreference("program_mass_preference");
		    // The summary is redrawn again in onSharedPreferenceChanged, because this listener
		    // runs before the new unit is saved.
		    mMassPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setMassUsed(PreferencesActivity.this);
					return true;
				}
			});
		    
		    // Premium access
		    Preference premiumAccess = (Preference)findPreference("premium_access");
		    premiumAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					UIUtils.startSubsOpenActivity(PreferencesActivity.this, null, null);
					return true;
				}
			});
		    
		    // Images download status
		    mDownloadStatusPreference = (Preference)findPreference("image_download_status");
		    
		    // Download images
		    Preference downloadImages = (Preference)findPreference("image_download");
		    downloadImages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Starts the image download task; its progress reaches the summary through the
					// DOWNLOAD_IMAGES_STATUS and IMAGES_DOWNLOADED_COUNT keys handled in
					// onSharedPreferenceChanged.
					new DownloadAppImagesTask(PreferencesActivity.this).execute();
					return true;
				}
			});
		    
		    Preference rateApp = (Preference) findPreference("rate_app");
		    rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the app's store page through a market scheme URI.
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					                     .setData(Uri.parse("market://details?id=com.aldevia.personal"));
					startActivity(goToMarket);
					return true;
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Redraws every summary from the stored values, because they may have changed while
		// paused. This relies on the static preference fields already being assigned by one of the
		// two onCreate paths.
		refreshSyncControls(this);
		refreshSyncStatus(this);
		initDownloadStatus(this);
        setMassUsed(this);
        refreshSyncFrequency(this);
        
        // Registered here and removed in onPause, so preference changes update the screen only
        // while it is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }
	
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		// Account Picker
		case ACCOUNT_PICKER:
			if (data != null) {
				LOGE(TAG, "SELECTED ACCOUNT WITH EXTRA: " + data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
				mAccountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				LOGD(TAG, "Selected account: " + mAccountName);
				if (!TextUtils.isEmpty(mAccountName))
					new LongRunning(this).execute();
			} else {
				mState = STATE_IDLE;
			}
			break;
		// Token Authorization
		case AUTHORIZATION_REQUEST:
			// Reached after the consent screen that LongRunning started. With consent given, the
			// picked name is resolved and adopted; otherwise the name is cleared and sync goes
			// offline.
			if (resultCode == RESULT_OK && mAccountName != null) {
				// Google account changed
				Account newAccount = mAccountManager.getAccountByName(mAccountName);
				setAccount(this, newAccount);
			} else {
				// Authorization failed: put the app offline and reset the account.
				mAccountName = null;
				AccountUtils.setOffline(this);
			}
			break;
		// Runs after the Play Services error dialog: Play Services is checked again and, if now
		// available, the same picker as in chooseAccount is launched; otherwise the app is set
		// offline.
		case GOOGLE_PLAY_SERVICES_REQUEST:
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (status == ConnectionResult.SUCCESS) {
				Intent intent = AccountPicker.newChooseAccountIntent(getPreferenceAccount(this),
								null, ACCOUNT_TYPE, false, null, null, null, null);
				try {
					startActivityForResult(intent, ACCOUNT_PICKER);
				} catch (RuntimeException e) {
					AccountUtils.setOffline(this);
					e.printStackTrace();
				}
			} else {
				AccountUtils.setOffline(this);
			}
			
			break;
		}
	}
	
	/**
	 * Entry point of the account flow. With Play Services available, it opens the picker with the
	 * stored account preselected. A recoverable problem shows the platform's fix-it dialog, whose
	 * result returns under GOOGLE_PLAY_SERVICES_REQUEST. Any other status only shows a toast.
	 */
	static void chooseAccount(PreferenceActivity context) {
		mState = STATE_PICKING_ACCOUNT;
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status == ConnectionResult.SUCCESS) {
			Intent intent = AccountPicker.newChooseAccountIntent(getPreferenceAccount(context),
							null, ACCOUNT_TYPE, false, null, null, null, null);
			try {
				context.startActivityForResult(intent, ACCOUNT_PICKER);
			} catch (RuntimeException e) {
				AccountUtils.setOffline(context);
				e.printStackTrace();
			}
        } else if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
                        context, GOOGLE_PLAY_SERVICES_REQUEST);
        	dialog.show();
			
        } else{
        	Toast.makeText(context, "Can't find Google Play Services", Toast.LENGTH_SHORT).show();
        }
		      
	}
	
	/**
	 * Does nothing for a null account. The sync setup runs only when the name differs from the
	 * stored one, for example switching from one account to another. Either way, the summary shows
	 * the new name.
	 */
	private static void setAccount(Context context, Account newAccount) {
		if (newAccount != null) {
			Account oldAccount = getPreferenceAccount(context);
			if (oldAccount == null || !oldAccount.name.equals(newAccount.name)) {
				if (oldAccount != null) {
					// Remove sync for the old account.
					ContentResolver.setSyncAutomatically(oldAccount, "com.aldevia", false);
				}
				
				AccountUtils.setChosenAccountName(context, newAccount.name);
				ContentResolver.setIsSyncable(newAccount, "com.aldevia", 1);
				// Set the app online.
				AccountUtils.setOnline(context);
				setSyncFrequency(context, newAccount);
				
				if (oldAccount == null || !newAccount.name.equals(oldAccount.name)) {
					// We changed the account, then we should sync clean.
					AccountUtils.invalidateSyncStatus(context);
				}
			}
			
			mAccountPreference.setSummary(newAccount.name);
			mState = STATE_PICKED_ACCOUNT;
		}
	}
	
	/**
	 * Reads the stored frequency, default "900", as seconds for addPeriodicSync, so the default
	 * polls every 900 seconds (15 minutes). The summary lookup relies on the stored value matching
	 * one of the list's entry values. A null account changes nothing.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private static void setSyncFrequency(Context context, Account account) {
		if (account != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String syncFreq = sharedPrefs.getString("sync_frequency_preference", "900");
			LOGD(TAG, "Sync for account " + account.name + " " + account.type + " with frequency " + syncFreq);
			
			mSyncFrequencyPreference.setSummary(context.getString(R.string.pref_every_string) + " " +
	    			mSyncFrequencyPreference.getEntries()[mSyncFrequencyPreference.findIndexOfValue(syncFreq)]);
			
			ContentResolver.setSyncAutomatically(account, "com.aldevia", true);
			
			// addPeriodicSync only exists from Froyo on; older versions get automatic sync without
			// a period.
			if (UIUtils.hasFroyo()) {
				ContentResolver.addPeriodicSync(account, "com.aldevia", new Bundle(), Long.parseLong(syncFreq));
			}
		}
	}
	
	/**
	 * Summary is the "using" string plus the label whose entry value matches the stored unit,
	 * default "kg"; this relies on the stored unit being one of the list's values.
	 */
	static void setMassUsed(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String unit = sharedPrefs.getString("program_mass_preference", "kg");
		mMassPreference.setSummary(context.getString(R.string.pref_using_string) + " " + mMassPreference.getEntries()[mMassPreference.findIndexOfValue(unit)]);
	}
	
	/**
	 * Same summary as setSyncFrequency builds, but without touching ContentResolver sync, so
	 * onResume can redraw it safely.
	 */
	private static void refreshSyncFrequency(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String syncFreq = sharedPrefs.getString("sync_frequency_preference", "900");
		mSyncFrequencyPreference.setSummary(context.getString(R.string.pref_every_string) + " " +
    			mSyncFrequencyPreference.getEntries()[mSyncFrequencyPreference.findIndexOfValue(syncFreq)]);
	}
	
	/**
	 * Resolves the account name stored under "chosen_account" through GoogleAccountManager;
	 * callers treat a null result as no account chosen.
	 */
	private static Account getPreferenceAccount(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Account account = mAccountManager.getAccountByName(settings.getString("chosen_account", ""));
        
        return account;
	}
	
    /**
     * Accepts only PreferencesFragment, the class getIntent names, so the platform will build no
     * other fragment from an intent extra.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (PreferencesFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }

    /**
     * A {@linkplain PreferenceFragment fragment} holding the application
     * preferences on Honeycomb and later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesFragment extends PreferenceFragment {

        /**
         * Performs the same setup as the activity's legacy branch, but writes into the shared
         * static fields from the fragment's own preference hierarchy.
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            addPreferencesFromResource(R.xml.preferences);
            
            mPreferenceScreen = getPreferenceScreen();
            
            mState = STATE_IDLE;
            
            // Initialize account preference
		    mAccountPreference = (Preference)findPreference("chosen_account");
		    
		    // Init sync frequency preference
		    mSyncFrequencyPreference = (ListPreference)findPreference("sync_frequency_preference");
		    
		    // Init sync preference
		    mSyncSwitch = (CheckBoxPreference)findPreference("sync_switch");
		    // Same on/off handling as the legacy branch; the cast works only while the host
		    // activity is a PreferencesActivity.
		    mSyncSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue instanceof Boolean) {
						Boolean value = (Boolean)newValue;
						if (value) {
							LOGD(TAG, "Set On from Fragment!!");
							AccountUtils.setOnline(getActivity());
							chooseAccount((PreferencesActivity)getActivity());
						} else {
							LOGD(TAG, "Set Off from Fragment");
							AccountUtils.setOffline(getActivity());
						}
					}
					
					return true;
				}
			});
		    
		    // Init sync status
		    mSyncStatusPreference = findPreference("last_sync");
		    
		    // Init mass preference
		    mMassPreference = (ListPreference)findPreference("program_mass_preference");
		    mMassPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setMassUsed(getActivity());
					return true;
				}
			});
		    
		    // Premium access
		    IconPreferenceScreen premiumAccess = (IconPreferenceScreen)findPreference("premium_access");
		    // Only this branch casts premium_access to IconPreferenceScreen and gives it an icon;
		    // here the subscription screen also receives the host's intent.
		    Drawable fitlogIcon = this.getResources().getDrawable(R.drawable.ic_action_premier_specialist);
		    premiumAccess.setIcon(fitlogIcon);
		    premiumAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					UIUtils.startSubsOpenActivity(getActivity(), getActivity().getIntent(), null);
					return true;
				}
			});
		    
		    // Images download status
		    mDownloadStatusPreference = (Preference)findPreference("image_download_status");
		    
		    // Download images
		    Preference downloadImages = (Preference)findPreference("image_download");
		    downloadImages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new DownloadAppImagesTask(getActivity()).execute();
					return true;
				}
			});
		    
		    Preference rateApp = (Preference) findPreference("rate_app");
		    rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					                     .setData(Uri.parse("market://details?id=com.aldevia.personal"));
					startActivity(goToMarket);
					return true;
				}
			});
        }
        
    }

	
	/**
	 * Changes to chosen_account are skipped here, since setAccount already sets that summary. Each
	 * other key redraws only the part of the screen that depends on it.
	 */
	@Override
    public void onSharedPreferenceChanged(
    		SharedPreferences sharedPreferences, String key) {
		if (!"chosen_account".equals(key)) { 
			if ("sync_frequency_preference".equals(key)) {
				setSyncFrequency(this, getPreferenceAccount(this));
			} else if ("program_mass_preference".equals(key)) {
				// The unit's change listener runs before the new unit is stored.
				setMassUsed(this);
			} else if ("online".equals(key)) {
				refreshSyncControls(this);
			} else if ("SYNC_STATUS".equals(key) ||
						"SYNC_PROGRESS".equals(key)) {
				refreshSyncStatus(this);
			} else if ("DOWNLOAD_IMAGES_STATUS".equals(key) ||
					"IMAGES_DOWNLOADED_COUNT".equals(key)) {
				initDownloadStatus(this);
			}
		}
    }
	
	/**
	 * When online, the switch is checked and the account and frequency items are shown. With a
	 * stored account, LongRunning runs again, so the token is checked on each refresh. When
	 * offline, those two items are removed from the screen.
	 */
	private static void refreshSyncControls(PreferenceActivity context) {
		if (AccountUtils.isOnline(context)) {
			mSyncSwitch.setChecked(true);
			mPreferenceScreen.addPreference(mAccountPreference);
			mPreferenceScreen.addPreference(mSyncFrequencyPreference);
			
			Account account = getPreferenceAccount(context);
			if (account != null) {
				mAccountPreference.setSummary(account.name);
                mAccountName = account.name;
                System.err.println("Account selected: " + mAccountName);
				new LongRunning(context).execute();
				mState = STATE_PICKED_ACCOUNT;
			}
		} else {
			mSyncSwitch.setChecked(false);
			System.err.println(" refreshSyncControls OFF LINE");
			mPreferenceScreen.removePreference(mAccountPreference);
			mPreferenceScreen.removePreference(mSyncFrequencyPreference);
		}
	}
	
	/**
	 * Null until one of the onCreate paths has run. Status codes 0 to 3 select the summary, and
	 * any other value leaves it unchanged. For example, status 1 with SYNC_PROGRESS 40 formats the
	 * syncing string with 40.
	 */
	private static void refreshSyncStatus(Context context) {
    	if (mSyncStatusPreference != null) {
    		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    		int syncStatus = mPreferences.getInt("SYNC_STATUS", 0);
    		
    		switch (syncStatus) {
    			case 0: // None
    				mSyncStatusPreference.setSummary(R.string.pref_never_synced_string);
    				break;
    			case 1: // Pending
    				int progress = mPreferences.getInt("SYNC_PROGRESS", 0);
    				System.out.println("Progress " + progress);
    				mSyncStatusPreference.setSummary(String.format(context.getString(R.string.pref_syncing_string), progress));
    				break;
    			case 2: // Success
    				long time = mPreferences.getLong("LAST_SYNC_TIME", 0);
    				// LAST_SYNC_TIME is read as epoch milliseconds and shown in the default
    				// locale's date and time style.
    				String date = SimpleDateFormat.getDateTimeInstance().format(new Date(time));
    				mSyncStatusPreference.setSummary(String.format(context.getString(R.string.pref_last_synced_string), date));
    				break;
    			case 3: // Failed
    				mSyncStatusPreference.setSummary(R.string.pref_failed_syncing_string);
    				break;
    		}
    	}
    }
	
	/**
	 * Same pattern as refreshSyncStatus. Status 1 formats the downloaded count and the total, for
	 * example 12 and 30. Statuses 2 and 3 show the last finish time as day and full month name,
	 * such as "05 March".
	 */
	private static void initDownloadStatus(Context context) {
    	if (mDownloadStatusPreference != null) {
    		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    		int downloadStatus = mPreferences.getInt("DOWNLOAD_IMAGES_STATUS", 0);
    		
    		switch (downloadStatus) {
    			case 0: // Never
    				mDownloadStatusPreference.setSummary(R.string.pref_never_downloaded_images_string);
    				break;
    			case 1: // Downloading
    				int downloadedImages = mPreferences.getInt("IMAGES_DOWNLOADED_COUNT", 0);
    				int imagesToDownload = mPreferences.getInt("IMAGES_TO_DOWNLOAD_COUNT", 0);
    				mDownloadStatusPreference.setSummary(String.format(context.getString(R.string.pref_downloading_images_string), downloadedImages, imagesToDownload));
    				break;
    			case 2: // Downloaded
    				long time = mPreferences.getLong("LAST_IMAGES_DOWNLOAD_FINISHED", 0);
    				String date = DateFormat.format("dd MMMM", time).toString();
    				mDownloadStatusPreference.setSummary(String.format(context.getString(R.string.pref_last_downloaded_images_string), date));
    				break;
    			case 3: // Outdated
    				long time2 = mPreferences.getLong("LAST_IMAGES_DOWNLOAD_FINISHED", 0);
    				String date2 = DateFormat.format("dd MMMM", time2).toString();
    				mDownloadStatusPreference.setSummary(String.format(context.getString(R.string.pref_outdated_images_string),
    						String.valueOf(date2)));
    				break;
    		}
    	}
    }
	
	/**
	 * Outcome of a failed token request: an intent for a recoverable auth error, or errorCode 1
	 * for an IOException and 2 for any other failure. A successful request returns null instead of
	 * a Result.
	 */
	private static class Result {
		int errorCode;
		Intent intent;
		
		public Result(Intent intent) {
			this.intent = intent;
		}
		
		public Result(int errorCode) {
			this.errorCode = errorCode;
		}
		
	}
	
	/**
	 * Fetches an OAuth2 token for mAccountName off the UI thread. The static name must be set
	 * before execute, since doInBackground reads it rather than a parameter.
	 */
	private static class LongRunning extends AsyncTask<Void, Boolean, Result> {
		
		private PreferenceActivity mContext;
		
		public LongRunning(PreferenceActivity context) {
			mContext = context;
		}
		
		@Override
		protected Result doInBackground(Void... params) {
			try {
				// Attempt to authorise the user capabilities (request the auth token).
				GoogleAccountCredential credential = GoogleAccountCredential
						.usingOAuth2(mContext,
								Arrays.asList("https://www.googleapis.com/auth/drive.appdata"));

				// The credential needs an account name before getToken can run; it is the static
				// field set by the picker result or refreshSyncControls.
				credential.setSelectedAccountName(mAccountName);
				
				credential.getToken();
			} catch (Exception e) {
				LOGE(TAG, "Failed to get token");
				// A recoverable error carries an intent for the consent screen, which
				// onPostExecute launches.
				if (e instanceof UserRecoverableAuthException) {
					UserRecoverableAuthException authException = (UserRecoverableAuthException) e;
					return new Result(authException.getIntent());
				}
				
				if (e instanceof IOException) {
					return new Result(1);
				}
				
				e.printStackTrace();
				return new Result(2);
			}
			
			// Reached only on success; onPostExecute treats null as success.
			return null;
		}
		
		@Override
		protected void onPostExecute(Result result) {
			// Runs on the UI thread. A consent intent is started under AUTHORIZATION_REQUEST, so
			// onActivityResult continues the flow. A network error shows a toast, and errorCode 2
			// is silently dropped.
			if (result != null) {
				if (result.intent != null) {
					mContext.startActivityForResult(result.intent, AUTHORIZATION_REQUEST);
				} else if (result.errorCode == 1) {
					Toast.makeText(mContext, R.string.network_problems, Toast.LENGTH_LONG).show();
	            }
			} else {
				// Token obtained, so the picked account is adopted and its sync configured.
				Account newAccount = mAccountManager.getAccountByName(mAccountName);
				setAccount(mContext, newAccount);
			}
		}
	}
}
