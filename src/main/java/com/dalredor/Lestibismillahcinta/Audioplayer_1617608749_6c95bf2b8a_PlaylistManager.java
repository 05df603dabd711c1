/*
 * Runs playlist loading, expanding and saving on a background worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. Each job records its progress through setStatus, which keeps
 * the state in a field for outgoing broadcasts and in private SharedPreferences, so other
 * components can poll it with readStatus and the is* helpers. Results reach the rest of the app
 * through local broadcasts and the static currentPlaylist, which the loaded and expanded
 * broadcasts replace just before sending. CANCEL is caught in onStartCommand on the main thread,
 * so it can flag the running loader or expander while onHandleIntent is still busy.
 */
package com.dalredor.Lestibismillahcinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617608749_6c95bf2b8a_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives each service instance and is shared with other classes in the package
	 * through the getter and setter below.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set on the main thread by CANCEL and read by onHandleIntent; nothing here clears it, so it
	 * holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest state, read by the broadcasts for their STATUS extra and by onDestroy.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1617608749_6c95bf2b8a_PlaylistManager() 
	{
		super("Audioplayer_1617608749_6c95bf2b8a_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * loads; intents without this extra get one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.action.LOAD", null, context, Audioplayer_1617608749_6c95bf2b8a_PlaylistManager.class);
        intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
	
	/**
	 * Every action and broadcast name in this class begins with this string; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been recorded; the stored value is always a constant name
	 * written by savePlaylistStatus, so valueOf maps it back.
	 */
	static PlaylistState readStatus(ContextWrapper contextWrapper)
	{
		PlaylistState status = PlaylistState.UNKNOWN;
		// Must use the same preferences file name as savePlaylistStatus, or reads would never see
		// the writes.
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager", Context.MODE_PRIVATE);
	    if (preferences != null && preferences.contains("STATUS"))
	    {
    		status = PlaylistState.valueOf(preferences.getString("STATUS",
	                PlaylistState.UNKNOWN.name()));
	    }
	    return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistState.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistState status = readStatus(contextWrapper);
		return (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistState status = readStatus(contextWrapper);
		// EXPANDING counts here because an expand can end with a save when SAVE_AFTER_EXPANDING is
		// set.
		return (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING);
	}

	@Override
	public void onCreate()
	{
	    super.onCreate();

	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is the one savePlaylist built around the playlist; leaving its
		// cancelReason unset lets the write finish. The expander is cancelled either way.
		if (status != PlaylistState.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
	    		loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
		    }
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

	    super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind a running job.
		if (intent != null)
        {
	        String action = intent.getAction();
	        if ("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	cancelled = true;
        		if (loader != null)
	    		{
	    			loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
	    		}
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
	        	// Stopping the service leads to onDestroy, which repeats the cancellation for a
	        	// pending or running expander.
	        	stopSelf();
	        }	        
        }
        // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent,
        // where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();

	        if ("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.action.LOAD".equals(action))
	        {
	        	setStatus(PlaylistState.LOADING);
	        	
	            String filename = intent.getStringExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME");
	            // Without the extra the limit is one day, 86,400,000 ms; createLoadIntent always
	            // sends 0.
	            long maxAgeMillis = intent.getLongExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // default to 1 day
	            // A null filename gives an error broadcast with no FILENAME extra, since
	            // broadcastError drops null values.
	            if (filename == null || "".equals(filename))
	            {
	            	setStatus(PlaylistState.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            // Checked after loadPlaylist returns, so a cancel that arrived mid-load wins over
	            // any result; the expander field may still hold one from an earlier EXPAND and is
	            // checked too.
	            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	        	{
	        		setStatus(PlaylistState.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	            
	            // The not-loaded broadcast carries whatever status loadPlaylist left: STALE,
	            // NOT_FOUND or ERROR_LOADING.
	            if (playlist != null)
	            {
	            	broadcastPlaylistLoaded(filename, playlist);
	            }
	            else
	            {
	            	broadcastPlaylistNotLoaded(filename);
	            }
	        }

	        else if ("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.action.EXPAND".equals(action))
	        {
	        	setStatus(PlaylistState.EXPANDING);
	        
	            Playlist newPlaylist = null;
	        	// Expansion builds on the current playlist; with none set it goes straight to
	        	// ERROR_EXPANDING and a bare error broadcast below.
	        	Playlist oldPlaylist = getCurrentPlaylist();
	        	if (oldPlaylist != null)
	        	{
		            String oldPlaylistId = oldPlaylist.id; 
		            
		            // These resource IDs default to 0, so the caller has to supply all four
		            // string-array resources.
		            int filesResId = intent.getIntExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILES_RES_ID", 0);
		            int titlesResId = intent.getIntExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResId = intent.getIntExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResId = intent.getIntExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);		        
		            String filename = intent.getStringExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME");
		            // A save is only attempted when the flag is true and the filename is not
		            // empty; a missing filename still passes this test, and savePlaylist then ends
		            // in ERROR_SAVING.
		            boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            if (cancelled)
		        	{
		        		setStatus(PlaylistState.CANCELLED_EXPANDING);
		        		broadcastError(null, oldPlaylist.id);
		        		return;
		        	}
		            else if (oldPlaylist != null)
		            {
			            Resources resources = getResources();
			            if (resources != null)
			            {
				        	// The expander starts from the old playlist's id and title, and the
				        	// next lines copy author, genre, album and year so the expanded
				        	// playlist keeps them.
				        	expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
				            if (expander != null)
				            {				            	
				            	// The four arrays go to addTracks exactly as read from resources.
				            	String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);									
									String[] descriptions = resources.getStringArray(descriptionsResId);									
									String[] trackTypes =  resources.getStringArray(trackTypesResId);
								expander.author = oldPlaylist.author;
								expander.genre = oldPlaylist.genre;
								expander.album = oldPlaylist.album;
								expander.year = oldPlaylist.year;
				            	newPlaylist = 
				            		expander
				            			.addTracks(files, titles, descriptions, trackTypes)
				            		.build();
				            }
			            }
		            }
	            
		            // A CANCEL that arrives during addTracks or build marks the expander
		            // cancelled, and the built playlist is then discarded.
		            if (expander != null && expander.isCancelled())
		        	{
		        		setStatus(PlaylistState.CANCELLED_EXPANDING);
		        		broadcastError(null, oldPlaylist.id);
		        		return;
		        	}
		            
		            if (newPlaylist != null)
		            {
		            	// AudioService gets the new playlist before the broadcast makes it
		            	// current. When a save follows, the final status is SAVED or
		            	// ERROR_SAVING, not EXPANDED.
		            	setStatus(PlaylistState.EXPANDED);
		            	AudioService.onPlaylistExpanded(newPlaylist);
		            	broadcastPlaylistExpanded(oldPlaylistId, newPlaylist);
		            	if (savePlaylistAfterExpanding)
		            	{
		            		savePlaylist(newPlaylist, filename);
		            	}
		            }
		            else
		            {
		            	// Reached when there were no resources or build returned null.
		            	setStatus(PlaylistState.ERROR_EXPANDING);
		                broadcastError(null, oldPlaylist.id);
		            }
	        	}
	        	else
	        	{
	        		setStatus(PlaylistState.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }

	        else if ("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.action.SAVE".equals(action))
	        {
	        	// Saves whatever playlist is current; when none is set, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistState.SAVING);
	            String filename = intent.getStringExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME");
	        	Playlist oldPlaylist = getCurrentPlaylist();
	            savePlaylist(oldPlaylist, filename);
	        }
	        
	        else if ("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	// cancelling is handled in onStartCommand
	        }
	    }
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough; every null
	 * return leaves a status explaining why, except cancellation, which the caller reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field so CANCEL and onDestroy can reach the loader while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time the load itself takes does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load ends in ERROR_LOADING; a cancelled one is reported by the caller.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistState.ERROR_LOADING);
					}
					return null;
				}
				// For example, with now at 100,000,000 and a timestamp of 10,000,000, the age is
				// 90,000,000, above a one-day limit of 86,400,000, so the result is STALE. A
				// timestamp later than now gives a negative age, which is also STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistState.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistState.FRESH);
				// AudioService receives the playlist before the loaded broadcast makes it current.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistState.NOT_FOUND);
			}
			catch (IOException e) 
		    {
				e.printStackTrace();
	            setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success ends in SAVED plus a saved broadcast; every other path, including a null playlist or
	 * empty filename, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistState.SAVING);
			// Replaces the loader field, so during a save onDestroy sees this loader, and the
			// SAVING status keeps it from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistState.SAVED);				
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistState.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	/**
	 * Sets the field before persisting, so a broadcast sent right after carries the new status.
	 */
	private void setStatus(PlaylistState status)
	{
		this.status = status;
		savePlaylistStatus("STATUS", status);
	}
	
	private void savePlaylistStatus(String key, PlaylistState status)
	{
		SharedPreferences preferences = getSharedPreferences("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
        	SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null)
    		{
	        	editor.putString(key, status.name());
	        	// commit writes synchronously; this runs on the worker thread, so the status is
	        	// stored before the next step or broadcast.
	        	editor.commit();
    		}
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent(); 
	    intent.setAction("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
	    intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.STATUS", status.name());
	    intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist)
	{
		if (newPlaylist != null)
		{
			Intent intent = new Intent(); 
		    intent.setAction("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
		    intent.addCategory(Intent.CATEGORY_DEFAULT); 
		    // The current playlist is replaced before sending, so receivers that call
		    // getCurrentPlaylist see the new one.
		    setCurrentPlaylist(newPlaylist);		    
		    intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME", filename);		    
		    intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		    broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(String oldPlaylistId, Playlist newPlaylist)
	{
		if (newPlaylist != null)
		{
			Intent intent = new Intent(); 
		    intent.setAction("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
		    intent.addCategory(Intent.CATEGORY_DEFAULT); 
		    // Only the new id is sent; the old id passed in is not put into the intent.
		    setCurrentPlaylist(newPlaylist);
		    intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		    broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent(); 
	    intent.setAction("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
	    intent.addCategory(Intent.CATEGORY_DEFAULT); 
	    intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.dalredor.Lestibismillahcinta.Audioplayer_1617608749_6c95bf2b8a.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the STATUS extra tells receivers which failure
		// or cancellation happened.
		intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.STATUS", status.name());
		// Null values are left out rather than sent, so receivers should test whether the extra is
		// present.
		if (filename != null)
		{
			intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.dalredor.Lestibismillahcinta.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}	
}
