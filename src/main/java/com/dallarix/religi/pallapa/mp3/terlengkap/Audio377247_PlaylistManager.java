package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The current status is also written to SharedPreferences so
 * other components can query it through readStatus without binding to the service.
 */
public class Audio377247_PlaylistManager extends IntentService
{
   // playlist file loader
   private volatile Playlist.PlaylistLoader loader;
   
   // playlist expander
   private volatile Playlist.PlaylistExpander expander;
   
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   private volatile boolean cancelled;
   
   // loaded playlist
   private static Playlist loadedPlaylist;
   
   // loading, expanding and saving broadcasts
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Shared prefix of the action and broadcast strings used by this service.
    */
   public static String getActionPrefix()
   {
      return "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.";
   }
   
   /**
    * Save the status in SharedPreferences.
    */
   private void saveStatusPref(String keyname, PlaylistStatus status)
   {
      SharedPreferences prefs = this.getSharedPreferences("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager", Context.MODE_PRIVATE);
      
      if ( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();
         
         if ( editor != null )
         {
            editor.putString(keyname, status.name());
            
            // commit writes synchronously, so the stored status is current before the broadcast
            // that follows.
            editor.commit();
         }
      }
   }
   
   /**
    * Keeps the in-memory field and the stored preference in step; broadcastError reads the field,
    * so set the status before broadcasting.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatusPref("STATUS", status);
   }
   
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs = context.getSharedPreferences("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager", Context.MODE_PRIVATE);
      
      if ( prefs != null && prefs.contains("STATUS") )
      {
         // The stored string must be a PlaylistStatus constant name; Enum.valueOf throws
         // IllegalArgumentException for any other value.
         readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      
      return readStatus;
   }

   /**
    * An IntentService must always have a constructor that calls the super constructor.
    * The string supplied is used to name the worker thread, which is important only
    * for debugging.
    */
   public Audio377247_PlaylistManager()
   {
      super("Audio377247_PlaylistManager");
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // get local broadcast manager
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // While saving, the loader is not marked cancelled, so a write in progress is not
      // interrupted by the service stopping.
      if ( status != PlaylistStatus.SAVING )
      {
         if ( loader != null )
         {
            if ( loader.isLoading() || loader.isSaving() )
            {
               // Marking the loader cancelled lets a load still running on the worker thread see
               // the cancel through isCancelled.
               loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
         }
      }

      if ( expander != null && (expander.isRunning() || expander.isPending()) )
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Called once for each call to startService().
    * 
    * @param intent
    * A call to startService() results in an Intent being placed in a queue. This
    * queue is serviced by a worker thread. The worker thread passes one Intent at a
    * time to onHandleIntent(). When onHandleIntent() returns, the worker thread
    * passes it the next Intent, if there is one. The worker thread stops when there
    * are no more Intents to process.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         
         // if action tells us to load a playlist...
         if ( "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.action.LOAD".equals(action) )
         {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME");
            
            // if service intent specifies a maximum age for the playlist...
            long maxAgeMilliseconds = intent.getLongExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400 * 1000);

            // if service intent does not contain a filename...
            if ( filename == null || "".equals(filename) )
            {
               // handle error...
               setStatus(PlaylistStatus.ERROR_LOADING);

               broadcastError(filename, null);
            }
            // else service intent contains a filename...
            else
            {
               // load playlist...
               Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
               
               // if application told us to cancel...
               if ( cancelled ||
                   (loader != null && loader.isCancelled()) ||
                   (expander != null && expander.isCancelled()) )
               {
                  // handle error...
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  
                  broadcastError(filename, null);
               }
               // else if we got a valid playlist...
               else if ( playlist != null )
               {
                  if ( playlist != null )
                  {
                     // send playlist loaded intent
                     Intent playlistLoadedIntent = new Intent();
                     playlistLoadedIntent.setAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static reference is set before the broadcast so receivers can fetch the
                     // playlist with getLoadedPlaylist; the intent carries only its id.
                     loadedPlaylist = playlist;
                     playlistLoadedIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", filename);
                     playlistLoadedIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                     // broadcast playlist loaded intent
                     broadcastManager.sendBroadcast(playlistLoadedIntent);
                  }
               }
               // else we don't have a playlist...
               else
               {
                  // send playlist not loaded intent
                  Intent playlistNotLoadedIntent = new Intent();
                  playlistNotLoadedIntent.setAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // STATUS tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  playlistNotLoadedIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS", status.name());
                  playlistNotLoadedIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", filename);

                  // broadcast playlist not loaded intent
                  broadcastManager.sendBroadcast(playlistNotLoadedIntent);
               }
            }
         }
         // else if action tells us to expand the playlist...
         else if ( "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.action.EXPAND".equals(action) )
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist;
            
            // expand playlist...
            Playlist loadedPlaylist = Audio377247_PlaylistManager.getLoadedPlaylist();
            String playlistId = null;
            
            // if playlist has been loaded...
            if ( loadedPlaylist != null )
            {
               playlistId = loadedPlaylist.id;
               
               // get IDs of playlist resources
               final int filesResId = intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME");
               // An empty filename never saves. A null filename still reads the flag, and
               // savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
               
               // if application told us to cancel...
               if ( cancelled )
               {
                  // handle error...
                  playlist = null;

                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Returns early so the result handling below is skipped; the status and error
                  // broadcast are already sent.
                  broadcastError(null, loadedPlaylist.id);
                  return;
               }
               // else if we have a playlist to expand...
               else if ( loadedPlaylist != null )
               {
                  // create playlist expander
                  Resources resources = getResources();
                  
                  if ( resources != null )
                  {
                     expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                     
                     if ( expander != null )
                     {
                        // All four array IDs must be supplied. Each defaults to 0, and
                        // getStringArray throws Resources.NotFoundException for an ID with no
                        // resource.
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypeNames = resources.getStringArray(trackTypesResId);
        
                        // copy source playlist attributes to expander
                        expander.ownerClassName = loadedPlaylist.ownerClassName;
                        expander.expansionMode = loadedPlaylist.expansionMode;
                        expander.shuffleMode = loadedPlaylist.shuffleMode;
                        expander.repeatMode = loadedPlaylist.repeatMode;
                        
                        // expand playlist and get expanded playlist
                        playlist = expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
                     }
                     // else expander was not created...
                     else
                     {
                        playlist = null;
                     }
                  }
                  else
                  {
                     playlist = null;
                  }
               }
               else
               {
                  playlist = null;
               }
   
               // if application told us to cancel...
               if ( expander != null && expander.isCancelled() )
               {
                  // handle error...
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylist.id);
               }
               // else if we got a valid playlist...
               else if ( playlist != null )
               {
                  // change to expanded playlist status
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  // AudioService is given the playlist as it was before expansion, because the
                  // static reference is swapped for the expanded one only below.
                  AudioService.onPlaylistExpanded(loadedPlaylist);
                  
                  // send playlist expanded intent
                  if ( playlist != null )
                  {
                     // send playlist expanded intent
                     Intent playlistExpandedIntent = new Intent();
                     playlistExpandedIntent.setAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // From here on getLoadedPlaylist returns the expanded playlist, and a later
                     // SAVE writes this version.
                     Audio377247_PlaylistManager.loadedPlaylist = playlist;
                     playlistExpandedIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                     // broadcast playlist expanded intent
                     broadcastManager.sendBroadcast(playlistExpandedIntent);
                  }

                  // if user wants to save playlist after expanding...
                  if ( saveAfterExpanding )
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               // else we don't have a playlist...
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);

                  broadcastError(null, playlistId);
               }
            }
            // else we don't have a playlist to expand...
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);

               broadcastError(null, playlistId);
            }
         }
         // else if action tells us to save the playlist...
         else if ( "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.action.SAVE".equals(action) )
         {
            setStatus(PlaylistStatus.SAVING);

            // save playlist...
            savePlaylist(Audio377247_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME"));
         }
         // else if action is cancel...
         else if ( "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.action.CANCEL".equals(action) )
         {
            // nothing to do here, cancelling is handled in onStartCommand
         }
      }
   }
   
   /**
    * Requires a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
    * the given filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // if our service intent contains a filename to store playlist in...
      if ( playlist != null && filename != null && !"".equals(filename) )
      {
         setStatus(PlaylistStatus.SAVING);

         // create playlist loader with playlist we want to save
         loader = new Playlist.PlaylistLoader(playlist);
         
         // if loader was created...
         if ( loader != null )
         {
            try
            {
               // write loaded playlist to a file
               loader.save(this, filename);
               
               setStatus(PlaylistStatus.SAVED);
               
               // Broadcasts PLAYLIST_SAVED only after loader.save has returned without an
               // IOException.
               broadcastSaved(filename);
            }
            catch ( IOException ioException )
            {
               ioException.printStackTrace();
               
               setStatus(PlaylistStatus.ERROR_SAVING);
               
               broadcastError(filename, null);
            }
         }
         // else loader was not created...
         else
         {
            return;
         }
      }
      // else our service intent does not contain a filename to store playlist in...
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);

         broadcastError(filename, null);
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // if service intent was supplied and we got a cancel request...
      if ( intent != null && "com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
      {
         // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
         // worker thread, which is why cancellation is flagged here and why these fields are
         // volatile. A queued CANCEL intent would otherwise be handled only after the current job
         // had finished. The flag is only ever set, so it stays set for the rest of this instance.
         cancelled = true;

         if ( loader != null )
         {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         }
         
         if ( expander != null )
         {
            expander.cancel();
         }
         
         // stop service, which calls onDestroy method
         stopSelf();
      }
      
      // The CANCEL intent is still queued through super, so it also reaches onHandleIntent, where
      // it is ignored.
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Returns null when the file is missing, unreadable, stale, cancelled or failed; the status set
    * here tells these cases apart.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
   {
      Playlist playlist = null;

      // create playlist loader
      loader = new Playlist.PlaylistLoader();
      
      // if loader was created...
      if ( loader != null )
      {
         PlaylistStatus savedState = null;

         try
         {
            // get current time
            long now = System.currentTimeMillis();
            
            // read from playlist file...
            loader.load(this, filename);

            // if we got a valid playlist...
            if ( !loader.isCancelled() && !loader.hasFailed() )
            {
               long playlistFileTimeStamp = loader.timestamp;
               
               long ageMilliseconds = now - playlistFileTimeStamp;
               
               // if this playlist is older than the maximum age specified and we were told
               // to check the age of the playlist...
               if ( maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) )
               {
                  // tell activity playlist is too old
                  setStatus(PlaylistStatus.STALE);
                  // Returns null with status STALE, so the caller broadcasts PLAYLIST_NOT_LOADED
                  // carrying STALE.
                  return playlist;
               }

               // parse playlist file...
               playlist = loader.read(this);
               
               setStatus(PlaylistStatus.FRESH);
               
               AudioService.onPlaylistLoaded(playlist);
            }

            return playlist;
         }
         // catch exceptions
         catch ( FileNotFoundException fileNotFoundException )
         {
            savedState = PlaylistStatus.NOT_FOUND;
         }
         catch ( IOException ioException )
         {
            savedState = PlaylistStatus.ERROR_LOADING;
            ioException.printStackTrace();
         }
         
         // Reached only after one of the catches above, so savedState is never null here.
         setStatus(savedState);
      }
      
      return playlist;
   }

   /**
    * Set reference to loaded playlist.
    */
   static void setLoadedPlaylist(Playlist loadedPlaylist)
   {
      Audio377247_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }

   /**
    * Return reference to saved loaded playlist.
    * 
    */
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      boolean expanding = false;

      PlaylistStatus status = Audio377247_PlaylistManager.readStatus(context);
      
      if ( status == PlaylistStatus.EXPANDING )
      {
         expanding = true;
      }
      
      return expanding;
   }
   
   static boolean isLoading(ContextWrapper context)
   {
      boolean loading = false;

      PlaylistStatus status = Audio377247_PlaylistManager.readStatus(context);
      
      // EXPANDING counts as loading as well.
      if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
      {
         loading = true;
      }
      
      return loading;
   }
   
   static boolean isSaving(ContextWrapper context)
   {
      boolean saving = false;

      PlaylistStatus status = Audio377247_PlaylistManager.readStatus(context);
      
      // EXPANDING counts as saving too, since an expansion may end with a save.
      if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
      {
         saving = true;
      }
      
      return saving;
   }
   
   // BROADCAST METHODS
   
   private void broadcastSaved(String filename)
   {
      // send playlist saved intent
      Intent playlistSavedIntent = new Intent();
      playlistSavedIntent.setAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistSavedIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", filename);

      // broadcast playlist saved intent
      broadcastManager.sendBroadcast(playlistSavedIntent);
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent playlistErrorIntent = new Intent();
      playlistErrorIntent.setAction("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.broadcast.ERROR");
      playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Reports whatever status was set last, so callers set the specific error status first.
      playlistErrorIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.STATUS", status.name());

      if ( filename != null )
      {
         playlistErrorIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", filename);
      }
      
      if ( playlistId != null )
      {
         playlistErrorIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      
      broadcastManager.sendBroadcast(playlistErrorIntent);
   }
   
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent loadIntent = new Intent("com.dallarix.religi.pallapa.mp3.terlengkap.Audio377247.PlaylistManager.action.LOAD", null, context, Audio377247_PlaylistManager.class);
      
      loadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.FILENAME", filename);
      // A maximum age of 0 disables the staleness check, so a playlist loaded through this intent
      // is never reported STALE. When the extra is absent, onHandleIntent uses 24 hours
      // (86,400,000 ms) instead.
      loadIntent.putExtra("com.dallarix.religi.pallapa.mp3.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
      
      return loadIntent;
   }
}
