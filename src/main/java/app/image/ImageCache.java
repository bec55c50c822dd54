package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.filters.GasStation;

public final class ImageCache {
  public final Context context;
  
  // global cache of recently used bitmaps,
  // to avoid repeated disk access
  public final ArrayList<ImageEntry> entries = new ArrayList<ImageEntry>();
  public final ArrayList<ImageCacheListener> listeners = new ArrayList<ImageCacheListener>();
  
  // serializes updateImages so concurrent downloads
  // don't corrupt the disk cache
  public final Object lock = new Object();
  
  public final static SimpleDateFormat utcDateFormat;
  public final static SimpleDateFormat httpDateFormat;
  
  static {
    utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    httpDateFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss zzz", Locale.US);
  }
  
  public ImageCache(Context context) {
    this.context = context;
  }
  
  /**
   * Returns true when the entry has no usable image or no date, and false when there is no URL,
   * since nothing could be fetched. Otherwise it sends a HEAD request and reports an update only
   * if Last-Modified is later than the stored date.
   */
  public static boolean isOutdated(ImageEntry imgEntry) {
    if (TextUtils.isEmpty(imgEntry.imageUrl)) {
      return false;
    }
    if (!imgEntry.hasImage || imgEntry.date == null) {
      return true;
    }
    
    Log.d("CFN", "Checking map image [" + imgEntry.imageUrl + "] for updates");
    
    URI uri = null;
    try {
      uri = new URI(imgEntry.imageUrl);
    } catch (URISyntaxException e) {
      uri = null;
    }
    if (uri != null) {
      HttpURLConnection connection = null;
      try {
        final URL url = uri.toURL();
        connection = (HttpURLConnection)url.openConnection();
      
        // HEAD fetches only headers, so checking for updates costs no image download.
        connection.setRequestMethod("HEAD");
      
        final int rc = connection.getResponseCode();
        final String msg = connection.getResponseMessage();
        if (rc != HttpURLConnection.HTTP_OK) {
          if (msg != null) {
            Log.w("CFN", "http response: " + rc + " - " + msg);
          } else {
            Log.w("CFN", "http response: " + rc);
          }
        }
      
        // A missing or unparsable Last-Modified leaves lastModified null, and the entry then
        // counts as current.
        final String lastModifiedHeader = connection.getHeaderField("Last-Modified");
        Date lastModified = null;
        if (!TextUtils.isEmpty(lastModifiedHeader)) {
          try {
            lastModified = httpDateFormat.parse(lastModifiedHeader);
          } catch (Exception e) {
            lastModified = null;
          }
        }
      
        if (lastModified != null) {
          // The entry date is the local download time from downloadImage, so any server change
          // after that download marks the image outdated.
          if (imgEntry.date.before(lastModified)) {
            return true;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
    
    return false;
  }
  
  public static void downloadImage(ImageEntry imgEntry) {
    if (TextUtils.isEmpty(imgEntry.imageUrl)) {
      return;
    }
    
    Log.d("CFN", "Attempting to download map image [" + imgEntry.imageUrl + "]");
    
    URI uri = null;
    try {
      uri = new URI(imgEntry.imageUrl);
    } catch (URISyntaxException e) {
      uri = null;
    }
    if (uri == null) {
      return;
    }
    
    // stays false unless a bitmap is successfully decoded
    imgEntry.hasImage = false;
    
    HttpURLConnection connection = null;
    InputStream response = null;
    try {
      final URL url = uri.toURL();
      connection = (HttpURLConnection)url.openConnection();
    
      connection.connect();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        response = connection.getErrorStream();
      } else {
        response = connection.getInputStream();
      }
      
      // A non-200 reply still reaches the decoder through the error stream; a body that is not an
      // image decodes to null and leaves hasImage false.
      imgEntry.bitmap = BitmapFactory.decodeStream(response);
      if (imgEntry.bitmap != null) {
        // good image, mark as present
        imgEntry.hasImage = true;
        // Stamped with the download time, which isOutdated later compares against Last-Modified.
        imgEntry.date = new Date(System.currentTimeMillis());
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (Exception e) {
          // silently fail
        }
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
  
  public final Bitmap getImage(GasStation gasStation) {
    // setup return value
    ImageEntry imgEntry = new ImageEntry(gasStation);
    
    // first, lookup a recently downloaded bitmap
    // from the global cache
    synchronized (this) {
      for (ImageEntry entry : entries) {
        // Matches on imageId only, so an entry found here replaces the URL taken from the station.
        if (entry != null && TextUtils.equals(imgEntry.imageId, entry.imageId)) {
          // copy contents from one object to the other
          imgEntry.imageId = entry.imageId;
          imgEntry.imageUrl = entry.imageUrl;
          imgEntry.hasImage = entry.hasImage;
          imgEntry.date = entry.date;
          imgEntry.bitmap = entry.bitmap;
          break;
        }
      }
    }
    
    // if image isn't part of global cache,
    // load it from the persistent storage
    if (imgEntry.bitmap == null) {
      // false indicates full image load
      boolean loaded = loadFromDisk(imgEntry, false);
      if (loaded) {
        // successful disk load, add to the global cache
        synchronized (this) {
          // trim the oldest entries before adding the new one
          while (entries.size() > 3) {
            entries.remove(0);
          }
          entries.add(imgEntry);
        }
      } else {
        // disk load failed,
        // remove any bitmap value to avoid confusion
        imgEntry.bitmap = null;
      }
    }
    
    // return entry state
    return imgEntry.bitmap;
  }
  
  /**
   * With mdOnly true only the JSON config is read and the bitmap is left untouched. Returns true
   * once the config file was read, even when the image file is missing or does not decode.
   */
  public final boolean loadFromDisk(ImageEntry imgEntry, boolean mdOnly) {
    if (TextUtils.isEmpty(imgEntry.imageId)) {
      return false;
    }
    
    FileInputStream in = null;
    InputStreamReader reader = null;
    // true once the configuration has been read and parsed
    boolean configLoaded = false;
    
    try {
      // load configuration first
      try {
        in = context.openFileInput(String.format(Locale.US, "search_result_image_%s_config",
            imgEntry.imageId));
        reader = new InputStreamReader(in, "utf-8");
        
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[512];
        int read;
        while ((read = reader.read(buf)) != -1) {
          sb.append(buf, 0, read);
        }
        reader.close();
        reader = null;
        
        // parse json config
        imgEntry.parseJson(sb.toString());
        configLoaded = true;
        
        // load image if only metadata wasn't asked for
        if (!mdOnly) {
          imgEntry.bitmap = null;
          
          try {
            in = context.openFileInput(String.format(Locale.US, "search_result_image_%s",
                imgEntry.imageId));
            imgEntry.bitmap = BitmapFactory.decodeStream(in);
          } catch (Exception e) {
            // a missing image is handled below
          }
        }
      } finally {
        // Closing the reader also closes the config stream it wraps, so only one of the two is
        // closed.
        if (reader != null) {
          reader.close();
          reader = null;
        } else if (in != null) {
          in.close();
          in = null;
        }
      }
    } catch (Exception e) {
      // silently fail
    }
    
    // if loading full image, verify image is present
    if (!mdOnly && imgEntry.bitmap == null) {
      // reset entry state if corrupted
      imgEntry.date = null;
      imgEntry.hasImage = false;
    }
    
    return configLoaded;
  }
  
  public final synchronized void addListener(ImageCacheListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  
  /**
   * Writes the config even after a failed download, so hasImage false and a null date are stored
   * and the next update sees the entry as outdated.
   */
  public final void saveToDisk(ImageEntry imgEntry) {
    if (TextUtils.isEmpty(imgEntry.imageId)) {
      return;
    }
    
    FileOutputStream out = null;
    OutputStreamWriter writer = null;
    try {
      out = context.openFileOutput(String.format(Locale.US, "search_result_image_%s_config",
          imgEntry.imageId), Context.MODE_PRIVATE);
      writer = new OutputStreamWriter(out);
      
      // save json config
      writer.write(imgEntry.toJson());
          
      writer.close();
      writer = null;
      
      if (imgEntry.bitmap != null) {
        out = context.openFileOutput(String.format(Locale.US, "search_result_image_%s",
            imgEntry.imageId), Context.MODE_PRIVATE);
        
        // PNG is lossless, so the quality value 100 has no effect on the output.
        imgEntry.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    } catch (Exception e) {
      // silently fail
    } finally {
      // writer is null once the config was written, so this branch closes the image stream when
      // one was opened.
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {
          // silently fail
        }
      } else if (out != null) {
        try {
          out.close();
        } catch (Exception e) {
          // silently fail
        }
      }
    }
  }
  
  public final synchronized void removeListener(ImageCacheListener listener) {
    if (listener != null && listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }
  
  public final void updateImages(ArrayList<GasStation> gasStations) {
    // method argument can be null
    if (gasStations == null) {
      return;
    }
    
    // set to true if any cache item needs to be reloaded,
    // meaning listeners must be notified at the end of the method
    boolean shouldNotify = false;
    
    // synchronize entire process to avoid corruption of disk cache
    // from concurrent calls of updateImages
    synchronized (lock) {
      for (GasStation gasStation : gasStations) {
        if (gasStation == null) {
          continue;
        }
        
        ImageEntry imgEntry = new ImageEntry(gasStation);
        
        // first, attempt to load image metadata from disk
        boolean refresh = true;
        // Only metadata is read here, so deciding on a refresh never decodes a bitmap from disk.
        boolean loaded = loadFromDisk(imgEntry, true);
        if (loaded && !isOutdated(imgEntry)) {
          // hit case
          refresh = false;
        } else {
          // miss case, either because disk load failed
          // or image is simply outdated
          refresh = true;
        }
        
        // continue downloading image only if
        // disk load has failed or image is outdated
        if (refresh) {
          // disk load failed or image is outdated,
          // attempt to download new image
          downloadImage(imgEntry);
          
          // save image to disk
          saveToDisk(imgEntry);
          
          // set flag for listener notification
          shouldNotify = true;
        }
        
        // update a matching entry of the global cache, if any
        if (refresh) {
          // Only entries already held in memory are updated; a station not yet fetched through
          // getImage is not added.
          synchronized (this) {
            for (ImageEntry entry : entries) {
              if (entry != null && TextUtils.equals(imgEntry.imageId, entry.imageId)) {
                // copy contents from one object to the other
                entry.imageId = imgEntry.imageId;
                entry.imageUrl = imgEntry.imageUrl;
                entry.hasImage = imgEntry.hasImage;
                entry.date = imgEntry.date;
                entry.bitmap = imgEntry.bitmap;
                break;
              }
            }
          }
        }
      }
    }
    
    // notify listeners, if any,
    // outside of the original loop
    if (shouldNotify) {
      // copy the listener list under the lock, then call them without it
      ArrayList<ImageCacheListener> lst = new ArrayList<ImageCacheListener>();
      // Locks on this, the same monitor as addListener and removeListener, so the copy sees a
      // consistent list.
      synchronized (this) {
        for (ImageCacheListener imc : listeners) {
          lst.add(imc);
        }
      }
      for (ImageCacheListener imc : lst) {
        if (imc != null) {
          imc.onImagesUpdated();
        }
      }
    }
  }
}
