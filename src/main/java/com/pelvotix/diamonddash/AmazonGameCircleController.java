/*
 * Bridges Amazon GameCircle achievements to native game code through one static instance. init
 * stores the activity and calls setup once, which starts the client with only the Achievements
 * feature and registers the instance as its readiness callback. onServiceReady and
 * onServiceNotReady set the shared isInitialized flag and report availability to native code, and
 * the static entry points act only while that flag is true. Fetched achievements become a JSON
 * object mapping each id to its progress, which is handed to native mergeAchievements.
 */
package com.pelvotix.diamonddash;

import android.app.Activity;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;

import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonGameCircleController implements AmazonGamesCallback
{
    private static AmazonGameCircleController sInstance = null;
    /**
     * Set by requestAchievement while the service is not ready, so that onServiceReady runs the
     * fetch later; once set it stays true, so each later onServiceReady also fetches.
     */
    private static boolean shouldSentAchievement = false; // achievement queued but not send because ags was not ready
    // Amazon GameCircle
    private static AmazonGames agsClient = null;
    /**
     * Static and shared by every method; only the two readiness callbacks write it, so it holds
     * the last status the service reported.
     */
    private static boolean isInitialized = false;

    public static final String LOGGING_TAG = "AmazonAchievements";

    // Reference to the root activity
    private Activity rootActivity = null;

    // returns static instance of ourselves, as the singleton object of this class
    public static AmazonGameCircleController init(Activity activity)
    {
        // Later calls keep the first activity and skip setup, so the activity argument is then
        // ignored.
        if (sInstance == null)
        {
            sInstance = new AmazonGameCircleController();
            sInstance.rootActivity = activity;

            // Must come after rootActivity is set, because setup reads the application from it.
            setup();
        }

        Log.d(LOGGING_TAG, "AmazonGameCircleController created.");

        return sInstance;
    }

    // starts the ags initialization; readiness is reported through onServiceReady / onServiceNotReady
    public static void setup()
    {
        Log.d(LOGGING_TAG, "setup");
        // Before init there is no activity or callback to pass, so this does nothing; while
        // isInitialized is false, each call initializes the client again.
        if (sInstance != null && !isInitialized)
        {
            final EnumSet<AmazonGamesFeature> agsGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
            agsClient = AmazonGamesClient.initialize(sInstance.rootActivity.getApplication(), sInstance, agsGameFeatures);
        }
    }

    public static void showAchievements()
    {
        if (sInstance != null && isInitialized)
        {
            sInstance.showAchievementsOverlay();
        }
    }

    public static void updateAchievement(String achievementId, String progress)
    {
        if (sInstance != null && isInitialized)
        {
            // Float.parseFloat turns "50" into 50.0f, throws NumberFormatException for text such
            // as "abc" and NullPointerException for null.
            sInstance.updateAchievementProgress(achievementId, Float.parseFloat(progress));
        }
    }

    /**
     * Returns true when the fetch starts now and false when it is deferred to onServiceReady;
     * either way the data reaches native code later through mergeAchievements.
     */
    public static boolean requestAchievement()
    {
        boolean result = true;
        Log.d(LOGGING_TAG, "requestAchievement - initialized: " + (sInstance != null && sInstance.isInitialized()));

        if (sInstance != null && sInstance.isInitialized())
        {
            getAchievements();	        
        }
        else
        {
            shouldSentAchievement = true;
            result = false;		
        }
	        
		return result;
    }

    ////////////////////////////
    // AmazonGamesCallback Methods
    ///////////////////////////

    @Override
    public void onServiceReady()
    {
        Log.d(LOGGING_TAG, "onServiceReady");

        // do we need this boolean any longer?
        isInitialized = true;
        // Native code is told achievements are usable before the deferred fetch below starts.
        setAchievementsAvailable(true);
        if (shouldSentAchievement)
            getAchievements();
    }

    @Override
    public void onServiceNotReady(AmazonGamesStatus reason)
    {
        Log.d(LOGGING_TAG, "onServiceNotReady");
        isInitialized = false;
        setAchievementsAvailable(false);
        if (reason != null)
            Log.e(LOGGING_TAG, "onServiceNotReady, reason: " + reason.name());
        if (reason != null)
        switch (reason)
        {
            case CANNOT_BIND_TO_SERVICE:
                break;
            case SERVICE_DISCONNECTED:
                break;
            case SERVICE_TOO_OLD:
                break;
        }
    }

    ///////////////////////////
    // Amazon Achievements Methods
    //////////////////////////

    native public static void mergeAchievements(String jsonData);
    /**
     * Both natives need the native library loaded before their first call, otherwise Java throws
     * UnsatisfiedLinkError.
     */
    native public static void setAchievementsAvailable(boolean value);
	
    /**
     * Callers check readiness first: requestAchievement tests isInitialized and onServiceReady has
     * just set it.
     */
    private static void getAchievements()
    {
	    Log.d(LOGGING_TAG, "getAchievements()");
	    final AchievementsClient acClient = agsClient.getAchievementsClient();
	    AGResponseHandle<GetAchievementsResponse> handle;
	    handle = acClient.getAchievements(new Object());
	    handle.setCallback(new AGResponseCallback<GetAchievementsResponse>()
	    {
		    @Override
		    public void onComplete(GetAchievementsResponse result)
		    {
			    // Null or error responses are logged and dropped, so native code gets no merge
			    // call for that request.
			    if (result == null)
			    {
				    Log.e(LOGGING_TAG, "getAchievements returned null object!");
				    return;
			    }
			    else if (result.isError())
			    {
				    Log.e(LOGGING_TAG, "getAchievements returned error: " + result.getError());
				    return;
			    }
			    final JSONObject achievementsJSONDict = new JSONObject();
			    final List<Achievement> agsAchievements = result.getAchievementsList();
			    for (Achievement achievement : agsAchievements)
			    {
				    try
				    {
					    // A JSONException is caught per entry, so a progress value JSONObject
					    // rejects skips only that achievement; a repeated id keeps the last
					    // progress.
					    achievementsJSONDict.put(achievement.getId(), achievement.getProgress());
				    } catch (JSONException e)
				    {
					    e.printStackTrace();
				    }
			    }
			    // Example: achievements a and b at progress 100 and 25 yield a JSON object with
			    // keys a and b holding those values.
			    mergeAchievements(achievementsJSONDict.toString());
		    }
	    });
    }
    ////////////////////////////
    // Public Interface Methods
    ///////////////////////////

    public boolean isInitialized()
    {
        return isInitialized;
    }

    /**
     * Sends totalStepsCompleted as the new progress for the id; the asynchronous result is only
     * logged when it is an error.
     */
    public void updateAchievementProgress(String gameCircleAchievementId, float totalStepsCompleted)
    {
        if (isInitialized)
        {
            final AchievementsClient acClient = agsClient.getAchievementsClient();
            AGResponseHandle<UpdateProgressResponse> handle;
            handle = acClient.updateProgress(gameCircleAchievementId, totalStepsCompleted, this);
            handle.setCallback(new AGResponseCallback<UpdateProgressResponse>()
            {
                @Override
                public void onComplete(UpdateProgressResponse result)
                {
                    if (result.isError())
                    {
                        // error handling
                        Log.e(LOGGING_TAG, "updateProgress returned error for " + gameCircleAchievementId);
                    }
                    else
                    {
                        // the progress update was a success
                    }
                }
            });
        }
    }

    public void showAchievementsOverlay()
    {
        if (isInitialized)
        {
            final AchievementsClient acClient = agsClient.getAchievementsClient();
            acClient.showAchievementsOverlay();
        }
    }
}
