/*
 * Shared base for the app's screens. It builds a custom action bar view, supplies the drop-down
 * navigation listener that subclasses attach, sets up the share menu and handles the overflow
 * items, and runs analytics sessions that open in onStart and close in onStop. Menu and navigation
 * paths log a Flurry event only when App.Config enables it, then start the matching activity.
 * onStart also compares the installed version code with the one stored in App.Settings to decide
 * whether to show release notes. Presenter lets other threads post MSG_PRESENT so that a
 * subclass's present() runs on the handler's thread.
 */
package com.evnoza.tattoos2.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.evnoza.managers.ReviewsManager;
import com.evnoza.tattoos2.App;
import com.evnoza.tattoos2.R;
import com.evnoza.tattoos2.dialogs.ContactUsDialog;
import com.evnoza.tattoos2.helpers.PersonalGCMHelpers;
import com.evnoza.tattoos2.releasenotes.ReleaseNotes;
import com.evnoza.utilities.ConnectivityUtils;
import com.evnoza.utilities.PrivacyUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends SherlockFragmentActivity {
	App app;
	Resources res;
	ShareActionProvider shareActionProvider;
	int categorySelected;

	/**
	 * Created during construction, so the Handler binds to the looper of the thread that builds
	 * the activity.
	 */
	private Presenter presenter = new Presenter(this);

	public Presenter getPresenter() {
		return this.presenter;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Lifecycle Methods
	// ///////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (App) getApplication();
		res = getResources();

		ActionBar bar = getSupportActionBar();
		// Inflated with the bar's themed context so the custom view picks up the action bar theme;
		// because the parent is null, the layout params are set explicitly below.
		LinearLayout customView = (LinearLayout) LayoutInflater.from(bar.getThemedContext()).inflate(R.layout.action_bar, null, false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		customView.setLayoutParams(params);

		// Showing the custom view and home together, without DISPLAY_SHOW_TITLE, lets the inflated
		// layout take the title's place.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);

		bar.setHomeButtonEnabled(true);

		bar.setCustomView(customView);
	}

	public ActionBar.OnNavigationListener getNavigationListener() {
		// Each call returns a fresh listener with its own first-callback flag. Positions map to
		// screens: for example, 9 opens TatsGalleryActivity with "lt"="favorites" and 5 opens it
		// with "latest". Position 0 and anything above 9 fall to default and return false.
		ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
			// the first callback happens when the list is set up, not on user selection
			int initialized = 0;

			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				boolean result = true;
				if (initialized == 0) {
					initialized = 1;
				} else
				{
					switch (itemPosition) {
					case 9:
						setReviewFlags();

						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "My Favorites");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent favoritesIntent = new Intent(
								getApplicationContext(),
								TatsGalleryActivity.class);
						favoritesIntent.putExtra("lt", "favorites");
						startActivity(favoritesIntent);
						// Resetting to position 0 keeps the first entry shown when the user comes
						// back; if that reset is reported back here, position 0 falls to default
						// and returns false.
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					case 8:
						setReviewFlags();

						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "My Tats");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent myTatsIntent = new Intent(
								getApplicationContext(),
								MyTatsGalleryActivity.class);
						startActivity(myTatsIntent);
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					case 7:
						setReviewFlags();

						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "Health & Advice");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent articlesIntent = new Intent(
								getApplicationContext(),
								ArticleListActivity.class);
						startActivity(articlesIntent);
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					case 6:
						setReviewFlags();

						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "Tattoo News");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent newsIntent = new Intent(
								getApplicationContext(), NewsListActivity.class);
						startActivity(newsIntent);
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					case 5:
						setReviewFlags();

						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "Latest Additions");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent latestIntent = new Intent(
								getApplicationContext(),
								TatsGalleryActivity.class);
						latestIntent.putExtra("lt", "latest");
						startActivity(latestIntent);
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					case 4:
						setReviewFlags();

						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "Parlor/Studio");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent locationsIntent = new Intent(
								getApplicationContext(),
								LocationsCategoryActivity.class);
						startActivity(locationsIntent);
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					case 3:
						setReviewFlags();

						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "Hot Ink Contest");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent hotInkIntent = new Intent(
								getApplicationContext(),
								HotInkCategoryActivity.class);
						startActivity(hotInkIntent);
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					case 2:
						setReviewFlags();

						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "Tattoo Gallery");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent tattoosIntent = new Intent(
								getApplicationContext(),
								TatsCategoryActivity.class);
						startActivity(tattoosIntent);
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					// Home is the only item that skips setReviewFlags, so going back to the main
					// screen leaves the review flags unchanged.
					case 1:
						if (App.Config.isFlurryEnabled()) {
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Menu Item", "Home");
							FlurryAgent.logEvent("V4: Menu Item Selected",
									flurryParams);
						}

						Intent intent = new Intent(
								getApplicationContext(), MainActivity.class);
						startActivity(intent);
						getSupportActionBar()
								.setSelectedNavigationItem(0);
						break;
					default:
						result = false;
					}
				}

				return result;
			}
		};

		return mOnNavigationListener;
	}

	public void setReviewFlags() {
		// Acts once per stay on the main screen. While App.onMain is true it sets onAskIncrement
		// and clears onMain, so later calls do nothing until onMain is set again.
		if(App.onMain){
			App.onAskIncrement = true;
			App.onMain = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);

		MenuItem shareActionItem;
		// Scans for the share item and attaches a new provider to it; the history file name is
		// where the provider keeps its ranking of recently used targets.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem temp = menu.getItem(i);
			if (temp.getItemId() == R.id.menu_item_share) {
				// share provider item
				shareActionItem = menu.findItem(R.id.menu_item_share);
				ShareActionProvider shareActionProvider = new ShareActionProvider(this);
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
				shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
					@Override
					public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
						// getComponent is read directly, so the intent handed here is expected to
						// name an explicit target package.
						ComponentName component = intent.getComponent();
						
						// For this one package, the text (shareAppText, a space, then the URL)
						// goes to FbActivity with request code 1234. Any other target is only
						// logged with its package name, and false is returned.
						if (component.getPackageName().equalsIgnoreCase("com.facebook.katana")) {
							if (App.Config.isFlurryEnabled()) {
								Map<String, String> flurryParams = new HashMap<String, String>();
								flurryParams.put("Method", "Facebook");
								FlurryAgent.logEvent("V4: App Shared", flurryParams);
							}

							String shareText = App.Config.shareAppText() + " " + App.url;
									
							Intent shareIntent = new Intent(BaseActivity.this, FbActivity.class)
							.putExtra("message", shareText);

							startActivityForResult(shareIntent, 1234);

							return true;
						} else {
							if (App.Config.isFlurryEnabled()) {
								Map<String, String> flurryParams = new HashMap<String, String>();
								flurryParams.put("Method", component.getPackageName());
								FlurryAgent.logEvent("V4: App Shared", flurryParams);
							}

							return false;
						}
					}
				});
				shareActionItem.setActionProvider(shareActionProvider);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected Intent createShareIntent() {
	    // The subject is fixed, and the text is shareAppText immediately followed by App.url with
	    // no separator between them.
	    Intent shareIntent = ShareCompat.IntentBuilder.from(this)
	        .setType("text/plain")
	        .setSubject("Tattoo Designs FREE")
	        .setText(App.Config.shareAppText()+App.url)
	        .getIntent();
	    return shareIntent;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Stays true for every id handled below; unknown ids go to the superclass, and its answer
		// is returned instead.
		boolean menuItem = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity in the task instead
			// of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;
		case R.id.menu_item_settings_action_bar:
			if (App.Config.isFlurryEnabled()) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("Menu Item", "Settings");
				FlurryAgent.logEvent("V4: Menu Item Selected", flurryParams);
			}

			Intent intentSettings =
					new Intent(this, SettingsActivity.class);
			startActivity(intentSettings);
			break;
		case R.id.menu_item_contact_action_bar:
			if (App.Config.isFlurryEnabled()) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("Menu Item", "Contact Us");
				FlurryAgent.logEvent("V4: Menu Item Selected", flurryParams);
			}

			ContactUsDialog.Builder.from(this).show();
			break;
		
		case R.id.menu_item_rate_action_bar:
			if (App.Config.isFlurryEnabled()) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("Menu Item", "Rate App");
				FlurryAgent.logEvent("V4: Menu Item Selected", flurryParams);
			}

			// Two events are logged for Rate: the generic menu-item event and a dedicated one.
			if (App.Config.isFlurryEnabled()) {
				FlurryAgent.logEvent("V4: Rate App");
			}
			// Posting to the content view runs the review dialog on the UI thread after the
			// current menu handling finishes.
			findViewById(android.R.id.content).post(new Runnable() {
				public void run() {
					ReviewsManager mRateManager = new ReviewsManager(
							BaseActivity.this);
					mRateManager.showReviewDlg();
				}
			});
			break;
		case R.id.menu_item_share_action_bar:
			if (App.Config.isFlurryEnabled()) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("Menu Item", "Share App");
				FlurryAgent.logEvent("V4: Menu Item Selected", flurryParams);
			}

			// This path goes through ShareActivity, with " app: " between the text and the URL and
			// a "type" extra of "App".
			String msg = App.Config.shareAppText() + " app: " + App.url;
			Intent shareIntent = new Intent(this, ShareActivity.class);
			shareIntent.putExtra("message", msg);
			shareIntent.putExtra("type", "App");
			startActivity(shareIntent);
			break;
		case R.id.menu_item_privacy_policy_action_bar:
			if (App.Config.isFlurryEnabled()) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("Menu Item", "Privacy Policy");
				FlurryAgent.logEvent("V4: Menu Item Selected", flurryParams);
			}

			PrivacyUtils.showPrivacyPolicy(this);
			break;
		default:
			menuItem = super.onOptionsItemSelected(item);
			break;
		}

		return (menuItem);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Analytics
		if (res.getBoolean(R.bool.use_flurry_analytics)) {
			// A session opens for each started activity and is closed in onStop; the resource flag
			// decides whether Flurry runs at all.
			FlurryAgent.onStartSession(this,
					getString(R.string.flurry_analytics_id));
			// override the Flurry method with a one set by user
			FlurryAgent.setUserId(App.myDeviceId);

			// The first-run flag is read and cleared only inside the Flurry branch. With Flurry
			// off, "Install" is never logged and the flag stays set.
			if (App.Settings.isFirstRun()) {
				App.Settings.setFirstRun(false);

				FlurryAgent.logEvent("Install");
			}
		}

		// get version codes
		int currentAppVersionCode = 0;
		// If the lookup fails, the current code stays 0, and the comparison below then fails for
		// any stored code of 0 or more.
		try {
			currentAppVersionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		int storedAppVersionCode = App.Settings.getVersionCode();

		// check for new version installed
		if (ConnectivityUtils.isConnected(this)
				&& currentAppVersionCode > storedAppVersionCode) {
			// Storing the new code first means release notes appear once per version. While
			// offline nothing is stored, so the check repeats on a later start that has a
			// connection.
			App.Settings.setVersionCode(currentAppVersionCode);
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				// A stored code above 0 marks an upgrade; when none is stored, the install times
				// decide. For example, a fresh install has lastUpdateTime equal to
				// firstInstallTime, so no notes are shown and GCM registration is skipped.
				if (storedAppVersionCode > 0
						|| isLastUpdatedAfterLastInstall(info)) {
					ReleaseNotes.showReleaseNotes(this);

					// register GCM id
					PersonalGCMHelpers.registerGCM(this);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		if (res.getBoolean(R.bool.use_google_analytics))
			EasyTracker.getInstance(this).activityStart(this);
	}

	@SuppressLint("NewApi")
	private static boolean isLastUpdatedAfterLastInstall(PackageInfo info) {
		// The install-time fields exist only from API 9, so older devices get false; the
		// SuppressLint covers this guarded access.
		return Build.VERSION.SDK_INT >= 9
				&& info.lastUpdateTime > info.firstInstallTime;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Closes the session opened in onStart, under the same resource flags.
		if (res.getBoolean(R.bool.use_flurry_analytics))
			FlurryAgent.onEndSession(this);

		if (res.getBoolean(R.bool.use_google_analytics))
			EasyTracker.getInstance(this).activityStop(this);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// ///////////////////////////////////////////////////////////////////////
	// Handler static class
	// ///////////////////////////////////////////////////////////////////////

	public static class Presenter extends Handler {
		public static final int MSG_PRESENT = 1;

		/**
		 * The weak reference lets a queued message outlive the activity without keeping it in
		 * memory; once the activity is collected, every message is dropped.
		 */
		private final WeakReference<BaseActivity> mActivity;

		public Presenter(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = mActivity.get();

			if (activity != null) {
				// Only MSG_PRESENT triggers anything; all other what codes are ignored.
				switch (msg.what) {
				case MSG_PRESENT:
					activity.present();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Called from Presenter on its looper's thread; this base version does nothing.
	 */
	public void present() {
		// Subclasses can override
	}

	// ///////////////////////////////////////////////////////////////////////
	// Support Methods
	// ///////////////////////////////////////////////////////////////////////

	public static boolean isInt(String integerString) {
		// Returns true only for a non-empty run of decimal digits after trimming. For example, "
		// 42 " gives true, while "-5" gives false because a leading '-' returns at once, and ""
		// also gives false. Character.digit also accepts non-ASCII digits.
		boolean result = false;

		String value = integerString.trim();

		if (value != null && value.length() > 0) {
			for (int i = 0; i < value.length(); i++) {
				if ((i == 0 && value.charAt(i) == '-')
						|| Character.digit(value.charAt(i), 10) < 0) {
					return (result);
				}
			}

			return true;
		}

		return (result);
	}
}
