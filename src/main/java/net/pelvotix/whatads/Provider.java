/*
 * Base for video ad providers that poll themselves on the main thread once startUpdates is called.
 * Each tick calls checkForAds, tells observers AVAILABLE or NOT_AVAILABLE according to
 * isVideoAvailable, then reschedules itself.
 */
package net.pelvotix.whatads;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Observable;

public abstract class Provider extends Observable
{
	public String getName()
	{
		// Provider className will be something like: ProviderMoPub
		String className =  this.getClass().getSimpleName().toLowerCase( Locale.getDefault() );
		return className.replaceFirst( "^provider", "" );
	}
	
	private int UPDATE_INTERVAL = 2000; // 2 Seconds
	
	private Handler mHandler = new Handler( Looper.getMainLooper() );
	
	public synchronized void startUpdates()
	{	
		// The first check runs at once on the calling thread, and later ones come from the main
		// looper every UPDATE_INTERVAL ms until stopUpdates removes the pending post.
		mStatusChecker.run();
	} 
	
	public synchronized void stopUpdates()
	{
		mHandler.removeCallbacks( mStatusChecker );
	}
	
	protected Runnable mStatusChecker = new Runnable() 
	{ 
		@Override 
		public void run()
		{
			Provider.this.checkForAds();
			// Without setChanged, Observable.notifyObservers would send nothing.
			Provider.this.setChanged();
			if( Provider.this.isVideoAvailable() )
				Provider.this.notifyObservers( Status.AVAILABLE );
			else
				Provider.this.notifyObservers( Status.NOT_AVAILABLE );
			Provider.this.mHandler.postDelayed( this, UPDATE_INTERVAL );
		}
	};
	
	abstract void showAd();
	
	abstract boolean isVideoAvailable();
	
	abstract void onResume();
	
	abstract void onPause();
	
	abstract void checkForAds();
}
