/*
 * Keeps a SQLite database of local media files, known media servers and the containers and items
 * browsed from those servers, behind one shared instance obtained through getInstance. Any schema
 * version change, up or down, drops all three tables and recreates them empty. Insert methods
 * first query for an existing row and insert only when none is found. Server items go through
 * newItemValues, which picks a per-type helper, and are then stored with path-only urls and
 * serialized DIDL metadata. Inserts can send local broadcasts; for server items only every
 * hundredth insert does, tracked by a counter that setDmsMediaItemCountToOne resets.
 */
package com.garlavo.divxmobile2016.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.dms.DmsServiceConnection;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;

public class MediaDbHelper extends SQLiteOpenHelper
{
  private static final String TAG = MediaDbHelper.class.getSimpleName();

  /**
   * Changing this value makes the next open run onUpgrade or onDowngrade, which wipe every stored
   * record.
   */
  public static final int DATABASE_VERSION = 4;
  public static final String DATABASE_NAME = "media.db";

  /**
   * Volatile so a thread taking the unlocked fast path in getInstance never sees a partly
   * constructed helper.
   */
  private static volatile MediaDbHelper sInstance = null;

  /**
   * The pattern has no time zone, so parsed values are read in the device's default zone; a value
   * holding only a date part fails to parse.
   */
  private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * Starts at 1 and grows by one per successful broadcast-enabled server item insert; a broadcast
   * goes out when it is a multiple of 100, so on the 100th, 200th and later inserts.
   */
  private int mDmsMediaItemCount = 1;

  /**
   * Constructor for the internal media database.
   */
  private MediaDbHelper()
  {
    super(DivXMobileApp.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    // Only getInstance calls this private constructor, so the check stops a second helper from
    // being built over the same file.
    if (sInstance != null)
    {
      throw new IllegalStateException("Instance is already initialized.");
    }
  }

  /**
   * Double-checked locking pattern instance getter.
   *
   * @return The singleton {@link MediaDbHelper} instance.
   */
  public static MediaDbHelper getInstance()
  {
    // Reading the volatile field once into a local keeps the common path to a single volatile
    // read.
    MediaDbHelper instance = sInstance;
    if (instance == null)
    {
      synchronized (MediaDbHelper.class)
      {
        // Read again under the lock, because another thread may have created the instance between
        // the first check and taking the lock.
        instance = sInstance;
        if (instance == null)
        {
          sInstance = instance = new MediaDbHelper();
        }
      }
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE media_item (_id INTEGER PRIMARY KEY,title TEXT,mime_type TEXT,"
        + "public_url TEXT,local_url TEXT,thumb_url TEXT,size INT,"
        + "duration INT,date_modified INT )");
    // One row per server id is kept by insertOrUpdateMediaServer, which updates before it inserts.
    db.execSQL("CREATE TABLE media_server (_id INTEGER PRIMARY KEY,server_id TEXT,server_url"
        + " TEXT )");
    // Holds both containers and files, told apart by item_type; container_id holds the object's
    // own id even for files, and metadata holds the generated DIDL XML.
    db.execSQL("CREATE TABLE dms_media_item (_id INTEGER PRIMARY KEY,server_id TEXT,"
        + "parent_container_id TEXT,container_id TEXT,item_type TEXT,"
        + "title TEXT,mime_type TEXT,public_url TEXT,thumb_url"
        + " TEXT,size INT,duration INT,date_modified INT,"
        + "metadata TEXT )");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // database version upgrade drops existing records
    db.execSQL("DROP TABLE IF EXISTS media_item");
    db.execSQL("DROP TABLE IF EXISTS media_server");
    db.execSQL("DROP TABLE IF EXISTS dms_media_item");
    // Recreates the tables only after all three drops, so the new schema never meets old rows.
    onCreate(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // SQLiteOpenHelper throws on a downgrade by default; delegating makes a downgrade wipe and
    // rebuild the tables the same way an upgrade does.
    onUpgrade(db, oldVersion, newVersion);
  }

  /**
   * Delete the WHOLE database.
   *
   * @param context context
   */
  public void deleteDatabase(Context context)
  {
    context.deleteDatabase(DATABASE_NAME);
  }

  public void clearAllMediaItems()
  {
    MediaDbHelper dbHelper = MediaDbHelper.getInstance();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String statement = "DELETE FROM media_item";
    db.execSQL(statement);
  }

  public void clearAllDmsMediaItems()
  {
    MediaDbHelper dbHelper = MediaDbHelper.getInstance();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String statement = "DELETE FROM dms_media_item";
    db.execSQL(statement);
  }

  /**
   * Precondition for the local insert path; a failure here propagates out of insertIfNotExists
   * instead of being logged.
   */
  private void validateOrThrow(MediaResource mediaResource)
  {
    if (mediaResource == null || mediaResource.getPublicUrl() == null)
    {
      throw new IllegalArgumentException("media resource cannot be null and must have a valid public url");
    }
  }

  /**
   * Insert or update a dms media server id and url.
   *
   * @param db        the database
   * @param serverId  the dms server id
   * @param serverUrl the url of the dms server
   */
  public void insertOrUpdateMediaServer(SQLiteDatabase db, String serverId, String serverUrl)
  {
    // Thrown before the try block, so the caller sees this exception while database errors below
    // are only logged.
    if (serverId == null || serverUrl == null)
    {
      throw new IllegalArgumentException("server id and url cannot be null");
    }

    try
    {
      ContentValues values = new ContentValues();
      values.put("server_id", serverId);
      values.put("server_url", serverUrl);

      String whereClause = "server_id= ?";
      // Update first, then insert when no row changed; a server seen again keeps one row and gets
      // its url replaced.
      int updateCount = db.update("media_server", values, whereClause, new String[]{serverId});
      if (updateCount < 1)
      { // no rows updated, so insert into database
        long entry = db.insert("media_server", null, values);
        if (-1 == entry)
        {
          Log.e(TAG, "insertOrUpdateMediaServer: failed to insert or update media server id = [" + serverId + "]");
        }
      }

    }
    catch (Exception e)
    {
      Log.e(TAG, "insertOrUpdateMediaServer: caught exception writing to database: ", e);
    }
  }

  /**
   * Convenience method to create a {@link ContentValues} object from a {@link MediaResource}.
   *
   * @param mediaResource mediaResource
   * @return content values
   */
  public ContentValues newContentValues(MediaResource mediaResource)
  {
    // Neither _id nor public_url is set here, so SQLite assigns the id and public_url stays NULL
    // for local rows.
    ContentValues values = new ContentValues();

    values.put("title", mediaResource.getTitle());
    values.put("mime_type", mediaResource.getMimeType());
    values.put("local_url", mediaResource.getLocalUrl());
    values.put("thumb_url", mediaResource.getThumbUrl());
    values.put("size", mediaResource.getSize());
    values.put("duration", mediaResource.getDuration());
    values.put("date_modified", mediaResource.getDateModified());

    return values;
  }

  /**
   * Insert a video resource only.
   *
   * @param localPath the path
   */
  public void insertVideoResourceFromPath(String localPath)
  {
    MediaResource mediaResource = Media.videoResourceFromPath(localPath);
    // The MIME test ignores case, so "Video/mp4" passes while "image/jpeg" or a null type means
    // nothing is stored and no error is raised.
    if (mediaResource != null && mediaResource.getMimeType() != null && mediaResource.getMimeType().toLowerCase().startsWith("video"))
    {
      insertIfNotExists(getWritableDatabase(), mediaResource);
    }
  }

  /**
   * Insert {@link MediaResource} into the database, only if it doesn't exist already.
   *
   * @param db            the {@link SQLiteDatabase} to write to.
   * @param mediaResource the {@link MediaResource} to insert.
   * @return {@literal true} if this {@link MediaResource} was ultimately inserted into the database,
   * otherwise it was not inserted because it already exists, or an error occurred.
   */
  public boolean insertIfNotExists(SQLiteDatabase db, MediaResource mediaResource)
  {
    validateOrThrow(mediaResource);
    Cursor cursor = null;

    // do not allow duplicates
    try
    {
      String sql = "SELECT local_url FROM media_item WHERE local_url= ?";
      // Duplicates are judged by local_url alone; if this query throws, the error is logged and
      // the insert still runs unchecked.
      cursor = db.rawQuery(sql, new String[]{mediaResource.getLocalUrl()});
      if (cursor != null && cursor.getCount() > 0)
      {
        return false;
      }

    }
    catch (Exception e)
    {
      Log.e(TAG, "insertMediaResource: caught exception: ", e);
    }

    try
    {
      long newRowId = db.insert("media_item", null, newContentValues(mediaResource));
      if (newRowId != -1)
      {
        return true;
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "insertMediaResource: caught exception: ", e);
    }
    finally
    {
      // Closes the cursor from the duplicate check, which stays open through the insert.
      if (cursor != null)
      {
        cursor.close();
      }
    }

    return false;
  }

  /**
   * Get the url of a dms media server.
   *
   * @param db       the {@link SQLiteDatabase} to read from.
   * @param serverId the id of the dms server we're looking for.
   * @return the server's url, if exists, otherwise null.
   */
  public String getMediaServerUrl(SQLiteDatabase db, String serverId)
  {
    String serverUrl = null;
    Cursor cursor = null;
    try
    {
      String sql = "SELECT _id, server_id, server_url FROM media_server WHERE server_id= ?";
      cursor = db.rawQuery(sql, new String[]{serverId});
      // With several matching rows only the first returned one is read; no row or any exception
      // leaves the result null.
      if (cursor != null && cursor.moveToFirst())
      {
        // column 2 is server_url
        serverUrl = cursor.getString(MediaContract.MediaServer.COLUMN_ID_SERVER_URL);
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "getMediaServerUrl: caught exception: ", e);
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
    return serverUrl;
  }

  /**
   * Delete a media item corresponding to the localPath.
   *
   * @param localPath the local path.
   */
  public int deleteMediaItem(String localPath)
  {
    int deleteCount = 0;
    // Gets the data repository in write mode
    try
    {
      SQLiteDatabase db = this.getWritableDatabase();

      // Define 'where' part of query.
      String selection = "local_url= ?";
      // Specify arguments in placeholder order.
      String[] selectionArgs = {localPath};
      // Issue SQL statement.
      deleteCount = db.delete("media_item", selection, selectionArgs);
      Log.i(TAG, "deleteMediaItem: deleted " + deleteCount + " item(s) [" + localPath + "]");
    }
    catch (Exception e)
    {
      Log.e(TAG, "deleteMediaItem: caught exception: ", e);
    }

    // Returns 0 both when nothing matched and when the delete threw.
    return deleteCount;
  }

  public void reconcileDownloadsRecords()
  {
    MediaDbHelper dbHelper = MediaDbHelper.getInstance();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // The query below calls getWritableDatabase again, which reopens the database after this
    // close.
    db.close();

    Cursor cursor = null;
    try
    {
      // SQLite LIKE ignores ASCII case by default, so both "/sdcard/Download/a.mp4" and
      // "/x/downloads/b.mp4" match.
      String sqlQuery = "SELECT * FROM media_item WHERE local_url LIKE '%Download%'";

      cursor = this.getWritableDatabase().rawQuery(sqlQuery, null);

      if (cursor.moveToFirst())
      {
        do
        {
          // column 4 is local_url
          String myDownloadPath = cursor.getString(MediaContract.MediaItem.COLUMN_ID_LOCAL_URL);
          File file = new File(myDownloadPath);
          // Each missing file deletes its row and sends its own DELETE broadcast, so three missing
          // files send three broadcasts.
          if (!file.exists())
          {
            deleteMediaItem(myDownloadPath);
            LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.DELETE);
          }
        } while (cursor.moveToNext());
      }

    }
    catch (Exception e)
    {
      Log.e(TAG, "reconcileDownloadsRecords: caught exception: ", e);
    }
    finally
    {
      if (cursor != null && !cursor.isClosed())
      {
        cursor.close();
      }
    }
  }

  /**
   * Only identity and title are set; url, MIME type, size and duration stay NULL for container
   * rows.
   */
  public ContentValues newContainerValues(String serverId, Container container)
  {
    ContentValues values = new ContentValues();
    values.put("server_id", serverId);
    values.put("parent_container_id", container.getParentID());
    values.put("container_id", container.getId());
    values.put("item_type", Media.ItemType.DMS_CONTAINER.getName());
    values.put("title", container.getTitle());
    return values;
  }

  public ContentValues newItemValues(String serverId, Item item)
  {
    ContentValues values = new ContentValues();
    values.put("server_id", serverId);
    values.put("parent_container_id", item.getParentID());
    values.put("container_id", item.getId());
    values.put("item_type", Media.ItemType.DMS_FILE.getName());
    values.put("title", item.getTitle());

    // Date is read first, so it is kept even if the per-type step below throws.
    getDateValues(values, item);

    try
    {
      // Photo is checked before ImageItem and Movie before VideoItem because each is a subclass of
      // the later type and would otherwise take the wider branch.
      if (item instanceof Photo)
      {
        getPhotoValues(values, (Photo) item);
      }
      else if (item instanceof ImageItem)
      {
        getImageValues(values, (ImageItem) item);
      }
      else if (item instanceof Movie)
      {
        getMovieValues(values, (Movie) item);
      }
      else if (item instanceof VideoItem)
      {
        getVideoItemValues(values, (VideoItem) item);
      }
      else if (item.getResources().size() > 0)
      {
        Res res = item.getFirstResource();
        values.put("public_url", res.getValue());
        values.put("mime_type", res.getProtocolInfo().getContentFormat());
        values.put("duration", res.getDuration());
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "newItemValues: caught exception: ", e);
    }

    return values;
  }

  /**
   * Uses only the first property named "date"; the loop stops after it whether parsing worked or
   * not, and date_modified stays unset when there is none.
   */
  public void getDateValues(ContentValues values, Item item)
  {
    for (DIDLObject.Property property : item.getProperties())
    {
      if (! "date".equals(property.getDescriptorName()))
      {
        continue;
      }

      try
      {
        Date date = mDateFormatter.parse(property.getValue().toString());
        Log.d(TAG, "getDateValues: " + item.getTitle() + " property date: " + property.getValue().toString() + " Date: " + date + " long date: " + date.getTime());
        // Stored as milliseconds since the epoch from Date.getTime.
        values.put("date_modified", date.getTime());
      }
      catch (ParseException e)
      {
        Log.e(TAG, "getDateValues: caught exception: ", e);
      }
      break;
    }
  }

  private void getPhotoValues(ContentValues values, Photo photo)
  {
    // The first resource is taken as the photo itself whatever its type.
    Res res = photo.getFirstResource();
    values.put("mime_type", res.getProtocolInfo().getContentFormat());
    values.put("public_url", res.getValue());
    if (res.getSize() != null)
    {
      values.put("size", res.getSize());
    }
    // With one resource the thumbnail comes from the albumArtURI property; with more, the first
    // later resource of an image type is used, e.g. [full jpeg, small jpeg] gives the small one.
    if (photo.getResources().size() == 1)
    {
      for (DIDLObject.Property property : photo.getProperties())
      {
        if (! "albumArtURI".equals(property.getDescriptorName()))
        {
          continue;
        }

        values.put("thumb_url", property.getValue().toString());
        break;
      }
    }
    else
    {
      for (int i = 1; i < photo.getResources().size(); ++i)
      {
        if (photo.getResources().get(i).getProtocolInfo().getContentFormat().startsWith("image"))
        {
          values.put("thumb_url", photo.getResources().get(i).getValue());
          break;
        }
      }
    }
  }

  /**
   * Takes the first resource whose format starts with "image"; no thumbnail is set, and no match
   * leaves url and MIME type unset.
   */
  private void getImageValues(ContentValues values, ImageItem imageItem)
  {
    for (Res res : imageItem.getResources())
    {
      String contentType = res.getProtocolInfo().getContentFormat();
      if (! contentType.startsWith("image"))
      {
        continue;
      }

      values.put("mime_type", contentType);
      values.put("public_url", res.getValue());
      if (res.getSize() != null)
      {
        values.put("size", res.getSize());
      }
      break;
    }
  }

  /**
   * Uses the first video resource and keeps its duration string untouched, unlike the VideoItem
   * path which cuts the fraction.
   */
  private void getMovieValues(ContentValues values, Movie movie)
  {
    for (Res res : movie.getResources())
    {
      String contentType = res.getProtocolInfo().getContentFormat();
      if (! contentType.startsWith("video"))
      {
        continue;
      }

      values.put("mime_type", contentType);
      values.put("public_url", res.getValue());
      values.put("duration", res.getDuration());
      if (res.getSize() != null)
      {
        values.put("size", res.getSize());
      }
      break;
    }

    // The thumbnail comes from albumArtURI separately from the resource loop, so it is set even
    // when no video resource exists.
    for (DIDLObject.Property property : movie.getProperties())
    {
      if (! "albumArtURI".equals(property.getDescriptorName()))
      {
        continue;
      }

      values.put("thumb_url", property.getValue().toString());
      break;
    }

  }

  private void getVideoItemValues(ContentValues values, VideoItem videoItem)
  {
    // The loop never breaks, so with several matching resources the last video one without a query
    // string and the last image one set the values.
    for (Res res : videoItem.getResources())
    {
      String protocolPlusMime = res.getProtocolInfo().getContentFormat();
      if (protocolPlusMime.startsWith("video"))
      {
        // skip resources whose url carries a query string
        if (! res.getValue().contains("?"))
        {
          values.put("mime_type", protocolPlusMime);
          values.put("public_url", res.getValue());

          String durationString = res.getDuration();
          // dlna sends a period separated duration string;
          // keep only the part before the first period
          if (durationString != null)
          {
            // split takes a regex, hence the escaped period; "0:01:23.456" stores "0:01:23", and a
            // value with no period is stored whole.
            String[] durationParts = durationString.split("\\.");
            values.put("duration", durationParts[0]);
          }

          if (res.getSize() != null)
          {
            values.put("size", res.getSize());
          }
        }
      }
      if (protocolPlusMime.startsWith("image"))
      {
        values.put("thumb_url", res.getValue());
      }
    }
  }

  /**
   * Wraps the single item in a DIDLContent and serializes it to DIDL-Lite XML; on failure an empty
   * string is stored.
   */
  private void getMetadataValues(ContentValues values, Item item)
  {
    long start = System.currentTimeMillis();
    DIDLParser didlParser = new DIDLParser();
    DIDLContent didlContent = new DIDLContent();
    didlContent.addItem(item);
    String metadata = "";
    try
    {
      metadata = didlParser.generate(didlContent, true);
    }
    catch (Exception e)
    {
      Log.e(TAG, "getMetadataValues: caught exception: ", e);
    }

    values.put("metadata", metadata);
    long end = System.currentTimeMillis();
    // Elapsed milliseconds over 1000, e.g. 250 ms logs 0.25 s.
    float time = (end - start) / 1000.0f;
    Log.d(TAG, "getMetadataValues: time = [" + time + " s]");
  }

  /**
   * Containers are deduplicated by server id, container id and the container type; when the check
   * query throws, nothing is inserted.
   */
  public void insertIfNotExists(SQLiteDatabase db, String serverId, Container container, boolean sendBroadcast)
  {
    DmsServiceConnection.dumpContainer(container);

    Cursor cursor = null;
    // check first
    try
    {
      String sqlQuery = "SELECT server_id, container_id, item_type FROM "
          + "dms_media_item WHERE server_id= ? AND container_id= ? AND "
          + "item_type= ?";
      cursor = db.rawQuery(sqlQuery, new String[]{serverId, container.getId(), Media.ItemType.DMS_CONTAINER.getName()});
      if (cursor != null && cursor.getCount() > 0)
      {
        return;
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "insertIfNotExists: caught exception in rawQuery: ", e);
      return;
    }

    try
    {
      ContentValues values = newContainerValues(serverId, container);
      if (db.insert("dms_media_item", null, values) != -1 && sendBroadcast)
      {
        // Containers broadcast on every successful insert, not every hundredth as items do.
        LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.INSERT);
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "insertIfNotExists: caught exception in insert: ", e);
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }

  public void insertIfNotExists(SQLiteDatabase db, String serverId, Item item, boolean sendBroadcast)
  {
    DmsServiceConnection.dumpItem(item);
    // Values are built before the check because the duplicate query needs the stripped path of
    // public_url.
    ContentValues values = newItemValues(serverId, item);

    Cursor cursor = null;
    // check first
    try
    {
      String publicUrl = (String) values.get("public_url");
      Uri uri = Uri.parse(publicUrl);
      String path = uri.getPath();

      // store only the path part of the urls
      values.put("public_url", path);

      String thumbnailUrl = (String) values.get("thumb_url");
      if (thumbnailUrl != null)
      {
        String thumbnailPath = Uri.parse(thumbnailUrl).getPath();

        values.put("thumb_url", thumbnailPath);
      }

      String sqlQuery = "SELECT server_id, container_id, item_type, "
          + "public_url FROM dms_media_item WHERE server_id= ? AND container_id"
          + "= ? AND item_type= ? AND public_url= ?";
      cursor = db.rawQuery(sqlQuery, new String[]{serverId, item.getId(), Media.ItemType.DMS_FILE.getName(), path});
      if (cursor != null && cursor.getCount() > 0)
      {
        return;
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "insertIfNotExists: caught exception in rawQuery: ", e);
    }

    // Runs only after the duplicate check passes, so existing items skip the XML generation.
    getMetadataValues(values, item);
    try
    {
      if (db.insert("dms_media_item", null, values) != -1 && sendBroadcast)
      {
        if (mDmsMediaItemCount % 100 == 0)
        {
          LocalBroadcaster.sendBroadcastMediaDatabaseEvent(Media.DatabaseEvent.INSERT);
        }
        ++ mDmsMediaItemCount;
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "insertIfNotExists: caught exception in insert: ", e);
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }

  public void setDmsMediaItemCountToOne()
  {
    mDmsMediaItemCount = 1;
  }

}
