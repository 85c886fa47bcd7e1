/*
 * Connects the game to the Facebook SDK session. One shared instance holds the host activity and a
 * session status callback, and static entry points post their work onto that activity's UI thread.
 * Login opens or reopens the active session with the email read permission. The status callback
 * then reports success through fbDidLogin, which may ask for publish permission, or failure
 * through fbDidNotLogin to NetworkController. Each Graph request takes a fresh ID from a shared
 * counter, returns it at once, and gives it to a FacebookResultHandler listener that reports the
 * asynchronous result under the same ID.
 */
package com.pelvotix.diamonddash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookConnect {

	/**
	 * Set once by createSharedInstance and never cleared, so later calls with another app ID or
	 * activity still get the first instance.
	 */
	private static FacebookConnect sInstance = null;
	/**
	 * Created in onCreate and used by onResume, onPause, onDestroy, onActivityResult and
	 * onSaveInstanceState, so onCreate must run before any of those.
	 */
	private UiLifecycleHelper mFBUiLifecycleHelper = null;
	/**
	 * IDs start at 1, while the request methods return 0 when the session is not open, so a real
	 * ID and the not-sent value do not collide.
	 */
	private int mRequestCounter = 1;
	private String mAppID = null;
	/**
	 * Set through isFbAppInstalled; loginToFacebook checks network reachability only when it is
	 * true.
	 */
	private boolean mIsFBAppInstalled = false;
	public Activity mRootActivity; 
	/**
	 * Shared by the open request, openActiveSession and the lifecycle helper, so every session
	 * change made here reaches the one SessionStatusCallback.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private FacebookConnect(String appID, Activity activity) {
		mAppID = appID;
		mRootActivity = activity;
	}

	/**
	 * If an instance already exists it is returned and both arguments are ignored.
	 */
	public static FacebookConnect createSharedInstance(String appID, Activity activity) {
		if (sInstance == null) {
			sInstance = new FacebookConnect(appID, activity);
		}
		return sInstance;
	}

	/**
	 * Returns null and logs an error when createSharedInstance has not run yet, so callers must
	 * handle null.
	 */
	public static FacebookConnect sharedInstance() {
		FacebookConnect result = null;
		if (sInstance != null) {
			result = sInstance;
		}
		else {
			Log.e("DiamondDash", "ERROR: Facebook instance is NULL during call to sharedInstance()!");
		}
		return result;
	}

	public static boolean isSessionValid() {
		Session.getActiveSession();
		// TODO: Check session validity for Android
		return false;
	}

	public static void loginToFacebook() {
		// Does nothing when there is no instance, or its activity is missing or finishing, because
		// the session request needs a live activity.
		if (sInstance == null || sInstance.mRootActivity == null || sInstance.mRootActivity.isFinishing()) {
			return;
		}
		// With the Facebook app installed and no network, login is reported at once as failed, not
		// cancelled, instead of opening a session.
		if (sharedInstance().mIsFBAppInstalled && !Reachability.isNetworkAvailable() ) {
			// If there is no network access, we cant use Facebook, disconnect FB
			sharedInstance().fbDidNotLogin(false);
		}
		else {
			sInstance.mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				Session session = Session.getActiveSession();
				session.getPermissions();
				// A session that is neither opened nor closed is opened for read with the email
				// permission. Any other state goes through openActiveSession with allowLoginUI
				// true, which may show the login screen.
				if (!session.isOpened() && !session.isClosed()) {
					List<String> permissionsAsked = new ArrayList<String>();
					permissionsAsked.add("email");

					Session.OpenRequest openRequest = new Session.OpenRequest(sInstance.mRootActivity);
					openRequest.setCallback(sInstance.statusCallback);
					openRequest.setPermissions(permissionsAsked);
					// Makes this session the active one, so later Session.getActiveSession calls,
					// as in fbDidLogin, see it.
					Session.setActiveSession(session);
					session.openForRead(openRequest);
				} else {
					Session.openActiveSession(sInstance.mRootActivity, true, sInstance.statusCallback);
				}
			}});
		}
	}

	public static void logoutFacebook() {
		// Needs createSharedInstance to have run. On the UI thread it clears the stored token,
		// drops the active session and restarts the game.
		sInstance.mRootActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Session.getActiveSession() != null) {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
				Session.setActiveSession(null);
				DiamondDashMain.restart();
			}
		});
	}

	/**
	 * Called from the status callback once the session reaches OPENED. It tells NetworkController
	 * first, then asks for publish_actions unless that permission is already granted or the
	 * facebookPublishActions flag is true.
	 */
	public static void fbDidLogin() {
		
		NetworkController.fbDidLogin();
		
		Session session = Session.getActiveSession();
	    List<String> permissionsGranted = session.getPermissions();

	    Boolean forbidFacebookPublishActions = CCUserDefault.getBooleanForKey("facebookPublishActions");
	    
	    if (!forbidFacebookPublishActions && !permissionsGranted.contains("publish_actions")) {
	        // We don't have the 'publish_actions' permission, so we need to ask
	    	
	    	List<String> permissionsAsked = new ArrayList<String>();
	    	permissionsAsked.add("publish_actions");
	    	
	    	// The outcome of this request comes back through SessionStatusCallback, where a cancel
	    	// is handled without reporting a failed login.
	    	session.requestNewPublishPermissions(new Session.NewPermissionsRequest(sInstance.mRootActivity, permissionsAsked));
	    }
		
		Log.i("DiamondDash", "FacebookConnect.fbDidLogin :-) ");
	}

	/**
	 * An instance method because the inner SessionStatusCallback calls it. cancelled is true only
	 * on the CLOSED_LOGIN_FAILED path that has an exception.
	 */
	public void fbDidNotLogin(boolean cancelled) {
		NetworkController.fbDidNotLogin(cancelled);
	}

	public static int newRequestID() {
		// Returns the counter's value before the increment: the first call returns 1, the next 2.
		int result = sInstance.mRequestCounter;
		sInstance.mRequestCounter += 1;
		return result;
	}
	
	/**
	 * Returns the request ID at once, or 0 if the session is not open. The Graph call runs later
	 * on the UI thread, and its result arrives through CurrentFacebookUserListener with the same
	 * ID.
	 */
	public static int requestCurrentFacebookUser() {
		int result = 0;
		Session fbSession = Session.getActiveSession();
		if (fbSession.isOpened()) {
			result = newRequestID();
			// Copied into a final local so the anonymous Runnable can capture it.
			final int requestID = result;
			sInstance.mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();

					Bundle params = new Bundle();
					params.putString("fields", "id,name,first_name,last_name,gender,location,locale,picture,installed");

					Request req = new Request(session, "me", params, HttpMethod.GET, 
											  new	FacebookResultHandler.CurrentFacebookUserListener(requestID));
					req.executeAsync();


				}});
		}
		return result;
	}

	/**
	 * Same pattern as requestCurrentFacebookUser, for the me/friends edge.
	 */
	public static int requestFriendsOfCurrentFacebookUser() {
		int result = 0;
		Session fbSession = Session.getActiveSession();
		if (fbSession.isOpened()) {
			result = newRequestID();
			final int requestID = result;
			sInstance.mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();

					Bundle params = new Bundle();
					params.putString("fields", "id,name,last_name,first_name,picture,installed");

					Request req = new Request(session, "me/friends", params, HttpMethod.GET, 
											  new FacebookResultHandler.FriendsOfCurrentFacebookUserListener(requestID));
					req.executeAsync();
				}});
		}
		return result;
	}

	/**
	 * fbIds goes into the ids parameter with an empty graph path, so one call can fetch data for
	 * several users.
	 */
	public static int requestFacebookDataForGTPlayers(String fbIds) {
		int result = 0;
		Session fbSession = Session.getActiveSession();
		if (fbSession.isOpened()) {
			result = newRequestID();
			final int requestID = result;
			sInstance.mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();

					Bundle params = new Bundle();
					params.putString("fields", "id,name,first_name,last_name,gender,location,locale,picture,installed");
					params.putString("ids",  fbIds);


					Request req = new Request(session, "", params, HttpMethod.GET, new FacebookResultHandler.FacebookDataForGTPlayerListener(requestID));
					req.executeAsync();

				}});
		}
		return result;
	}

	/**
	 * Uses the default fields of me/apprequests; AppRequestsListener forwards the whole response
	 * object.
	 */
	public static int requestFacebookAppRequests() {
		int result = 0;
		Session fbSession = Session.getActiveSession();
		if (fbSession.isOpened()) {
			result = newRequestID();
			final int requestID = result;
			sInstance.mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();

					Request.executeGraphPathRequestAsync(session, "me/apprequests", new FacebookResultHandler.AppRequestsListener(requestID));

				}});
		}
		return result;
	}

	/**
	 * Sends an HTTP DELETE on the graph path given by fbRequestID. The locally issued ID, not
	 * fbRequestID, is what DeleteAppRequestListener reports back.
	 */
	public static int deleteFacebookAppRequest(String fbRequestID) {
		int result = 0;
		Session fbSession = Session.getActiveSession();
		if (fbSession.isOpened()) {
			result = newRequestID();
			final int requestID = result;
			sInstance.mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();

					Request req = new Request(session, fbRequestID, null, HttpMethod.DELETE, new FacebookResultHandler.DeleteAppRequestListener(requestID));
					req.executeAsync();
				}});
		}
		return result;
	}

	/**
	 * Parses jsonPost, maps its known keys onto feed dialog parameters and shows the dialog. The
	 * outcome reaches NetworkController.fbOnResultWallPost through WallPostStatusListener, or
	 * directly on a parse or window error. Nothing is reported when the instance or session is
	 * unusable.
	 */
	public static void postOnFacebookWall(String jsonPost) {
		if (sInstance == null || sInstance.mRootActivity == null || sInstance.mRootActivity.isFinishing()) {
			return;
		}

		if (Session.getActiveSession().isOpened()) {
			sInstance.mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();

					Bundle params = new Bundle();
					
					try {
						// "{\"key1\":\"value1\",\"key2\":\"value2\"}"
						JSONObject jsonObj = (JSONObject) new JSONTokener(jsonPost).nextValue();
						
						// Keys missing from jsonPost are left out of the parameters; for example,
						// an object with only Message yields only message.
						if(jsonObj.has("UserIDOfWallToPostOn"))
						{
							params.putString("to", jsonObj.getString("UserIDOfWallToPostOn"));
						}
						if(jsonObj.has("Message"))
						{
							// Message, LinkName, Caption and ActionName go through
							// StringConvert.ISO8859_1toUTF8; IDs, URLs, Title, Description and the
							// type fields pass through unchanged.
							params.putString("message", StringConvert.ISO8859_1toUTF8(jsonObj.getString("Message")));
						}
						if(jsonObj.has("PictureURL"))
						{
							params.putString("picture", jsonObj.getString("PictureURL"));
						}
						if(jsonObj.has("LinkURL"))
						{
							params.putString("link", jsonObj.getString("LinkURL"));
						}
						if(jsonObj.has("LinkName"))
						{
							params.putString("name", StringConvert.ISO8859_1toUTF8(jsonObj.getString("LinkName")));
						}
						if(jsonObj.has("Caption"))
						{
							params.putString("caption", StringConvert.ISO8859_1toUTF8(jsonObj.getString("Caption")));
						}
						if(jsonObj.has("Type"))
						{
							params.putString("type", jsonObj.getString("Type"));
						}
						if(jsonObj.has("Title"))
						{
							params.putString("title", jsonObj.getString("Title"));
						}
						if(jsonObj.has("Description"))
						{
							params.putString("description", jsonObj.getString("Description"));
						}
						if(jsonObj.has("ObjectType"))
						{
							params.putString("objectType", jsonObj.getString("ObjectType"));
						}
						if(jsonObj.has("ActionType"))
						{
							params.putString("actionType", jsonObj.getString("ActionType"));
						}
						
						// Custom action link
						if(jsonObj.has("ActionName") && jsonObj.has("LinkURL"))
						{
							// Builds a one-element actions array by joining strings; ActionName
							// Play with LinkURL L gives [{"name":"Play","link":"L"}].
							params.putString("actions", "[{\"name\":\"" + StringConvert.ISO8859_1toUTF8(jsonObj.getString("ActionName")) + "\",\"link\":\"" + jsonObj.getString("LinkURL") + "\"}]");
						}
						
						// A BadTokenException from building or showing the dialog, for example
						// when the window is gone, is caught below and reported as a failed post.
						WebDialog feedDialog = (
								new WebDialog.FeedDialogBuilder(DiamondDashMain.getActivityContext(), session, params)).setOnCompleteListener(new FacebookResultHandler.WallPostStatusListener()).build();
						feedDialog.show();
					}

					catch (JSONException e) {
						e.printStackTrace();
					// Falls back to a fixed text when the exception has no message, so the
					// callback never receives null.
					String errorMsg = "postOnFacebookWall: JSONException";
					if (e.getMessage() != null) {
						errorMsg = e.getMessage();
					}
					NetworkController.fbOnResultWallPost(false, errorMsg);
					} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
					String errorMsg = "postOnFacebookWall: BadTokenException";
					if (e.getMessage() != null) {
						errorMsg = e.getMessage();
					}
					NetworkController.fbOnResultWallPost(false, errorMsg);
					}
				}});
		}
	}

	public static void sendAppRequest(String data, String message) {
		// No to parameter is set, so recipients are picked in the dialog.
		sendAppRequest(data, message, null);
	}

	/**
	 * When toUsers is given it becomes the dialog's to parameter. The result reaches
	 * NetworkController.fbOnAppRequestSent through AppRequestDialogListener, or directly on
	 * BadTokenException.
	 */
	public static void sendAppRequest(String data, String message, String toUsers) {
		// here we accept recipient user ids!
		if (toUsers != null)
		{
			Log.i("DiamondDash", "to users: " + toUsers);
		}

		// we use the app request interface to send a message
		if (sInstance == null || sInstance.mRootActivity == null || sInstance.mRootActivity.isFinishing()) {
			return;
		}

		if (Session.getActiveSession().isOpened()) {
			sInstance.mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session session = Session.getActiveSession();

					Bundle params = new Bundle();
					params.putString("message", message);
					params.putString("data", data);
					if (toUsers != null)
					{
						params.putString("to", toUsers);
					}

					try
					{
						WebDialog requestsDialog = (
								new WebDialog.RequestsDialogBuilder(DiamondDashMain.getActivityContext(), session, params)).setOnCompleteListener(new FacebookResultHandler.AppRequestDialogListener()).build();
						requestsDialog.show();
					} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
					String errorMsg = "sendAppRequest: BadTokenException";
					if (e.getMessage() != null) {
						errorMsg = e.getMessage();
					}
					NetworkController.fbOnAppRequestSent(false, errorMsg, "error");
					}
				}});
		}
	}

	/**
	 * A setter despite its name; the value only affects loginToFacebook's network check.
	 */
	public void isFbAppInstalled(boolean isFBAppInstalled) {
		mIsFBAppInstalled = isFBAppInstalled;
	}
	
  public void onCreate(Bundle savedInstanceState) {
	// The helper is built with the shared status callback, so session changes it restores also
	// reach SessionStatusCallback.
	mFBUiLifecycleHelper = new UiLifecycleHelper(mRootActivity, statusCallback);
	mFBUiLifecycleHelper.onCreate(savedInstanceState);
	
	Session session = Session.getActiveSession();
	if (session.isOpened()) {
	    Log.i("FB", "onCreate: session is open");
	} else {
	    Log.i("FB", "onCreate: session not is open");
	}
  }

  public void onResume() {
	mFBUiLifecycleHelper.onResume();
	mFBUiLifecycleHelper.getAppEventsLogger();
	// Records an app activation with AppEventsLogger each time the activity resumes.
	AppEventsLogger.activateApp(mRootActivity);
  }

  public void onPause() {
	mFBUiLifecycleHelper.onPause();
  }

  public void onDestroy() {
  	mFBUiLifecycleHelper.onDestroy();
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  	// Forwarding is needed so login and permission results from the Facebook activity reach the
  	// session and then the status callback.
  	mFBUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
  }

  protected void onSaveInstanceState(Bundle outState) {
	mFBUiLifecycleHelper.onSaveInstanceState(outState);
  }

	/**
	 * Maps session changes to game outcomes. Errors are handled by type, the transition into
	 * OPENED counts as login, and any other state except OPENING or OPENED_TOKEN_UPDATED counts as
	 * a failed login.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state, Exception exception) {
			
			if (exception != null) {
				if (exception instanceof UnsupportedOperationException) {
					// Clears the token so the next login starts from a new session.
					session.closeAndClearTokenInformation();

					Log.i("DiamondDash", "FacebookConnect.loginToFacebook: UnsupportedOperationException when openForRead ");
				} 
				else if (exception instanceof FacebookOperationCanceledException) { // facebook login prompt was cancelled by user
					
					// When only the publish request is cancelled, the second branch stores the
					// flag but reports no failure, because the final check below needs
					// CLOSED_LOGIN_FAILED.
					if (SessionState.CLOSED_LOGIN_FAILED.equals(state)) {
						// User cancelled basic information permissions
						Log.i("DiamondDash", "FacebookConnect.SessionStatusCallback: User cancelled basic information permissions ");
					}
					else {
						// User cancelled publish_actions permission
						CCUserDefault.setStringForKey("facebookPublishActions", "true");
						Log.i("DiamondDash", "FacebookConnect.SessionStatusCallback: User cancelled publish_actions permission ");
					}
				}
				else {
					if (exception.getMessage() != null) {
						Log.e("Facebook", exception.getMessage());
					}
					exception.printStackTrace();
				}
			}
			else if (session.isOpened() && SessionState.OPENED.equals(state)) {
				// Only the transition into OPENED reports login; OPENED_TOKEN_UPDATED after a
				// permission grant does not call fbDidLogin again.
				fbDidLogin();
			}
			else if (!SessionState.OPENING.equals(state) && !SessionState.OPENED_TOKEN_UPDATED.equals(state)) {
				// Reached for closed or not-yet-opened states that have no exception, including
				// CLOSED_LOGIN_FAILED.
				fbDidNotLogin(false);
			}

			// This runs after the exception branch above, so CLOSED_LOGIN_FAILED with an exception
			// reports fbDidNotLogin(true); without one, the branch above reports it once, as false.
			if (exception != null && SessionState.CLOSED_LOGIN_FAILED.equals(state)) {
				fbDidNotLogin(true);
			}
		}
	}

}
