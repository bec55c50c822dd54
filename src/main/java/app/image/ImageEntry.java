/*
 * Holds one station's cached map image: its id and URL from the station, whether a bitmap was
 * decoded, its fetch date and the bitmap. parseJson and toJson round-trip all of it except the
 * bitmap through JSON, using the UTC date format of ImageCache.
 */
package app.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.Date;

import app.filters.GasStation;

import org.json.JSONObject;

public final class ImageEntry {
  public String imageId = "";
  public String imageUrl = "";
  public boolean hasImage = false;
  public Date date = null;
  public Bitmap bitmap = null;
  
  /**
   * A null station leaves the id and URL empty.
   */
  public ImageEntry(GasStation gasStation) {
    if (gasStation != null) {
      imageId = gasStation.uid;
      imageUrl = gasStation.gmStaticMapUrl;
    }
  }
  
  public final void parseJson(String jsonStr) {
    JSONObject root = null;
    try {
      root = new JSONObject(jsonStr);
      
      try {
        imageId = root.getString("id");
      } catch (Exception e1) {
        imageId = "";
      }

      // this field is used as the system's source of truth and shouldn't
      // be overwritten
      if (TextUtils.isEmpty(imageUrl)) {
        try {
          imageUrl = root.getString("url");
        } catch (Exception e1) {
          imageUrl = "";
        }
      }
      
      try {
        hasImage = root.getBoolean("hasimage");
      } catch (Exception e1) {
        hasImage = false;
      }
      
      // Cleared first, so a missing or unparsable date stays null; a parse failure ends in the
      // outer catch after the other fields are already set.
      date = null;
      if (root.has("date")) {
        date = ImageCache.utcDateFormat.parse(root.getString("date"));
      }
    } catch (Exception e) {
      // silently fail
    }
  }
  
  /**
   * Returns an empty string if building fails; a null date omits the key.
   */
  public final String toJson() {
    String ret = "";
    try {
      JSONObject root = new JSONObject();
      root.put("id", imageId != null ? imageId : "");
      root.put("url", imageUrl != null ? imageUrl : "");
      root.put("hasimage", hasImage);
      if (date != null) {
        root.put("date", ImageCache.utcDateFormat.format(date));
      }
      ret = root.toString();
    } catch (Exception e) {
      // silently fail
    }
    return ret;
  }
}
