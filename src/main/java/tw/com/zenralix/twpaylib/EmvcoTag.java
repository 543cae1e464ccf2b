/*
 * Wraps one tag definition row, copying its TagID, TagName, Format, CompareMethod and numeric
 * Length into fields; a null row leaves them null and zero.
 */
package tw.com.zenralix.twpaylib;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EmvcoTag extends Common {

  public static final String TAG="EmvcoTag";

  String tag_id;
  String tag_name;
  String format;
  String compare_method;
  int length;


  public EmvcoTag(JSONObject t){
    if( t != null) {
      try {
        this.tag_id = t.getString("TagID");
        this.tag_name = t.getString("TagName");
        this.format = t.getString("Format");
        this.compare_method = t.getString("CompareMethod");
        // Length is read as text and parsed, so "02" gives 2; on a JSONException, fields read
        // before the failure keep their values.
        this.length = Integer.parseInt(t.getString("Length"));

      } catch (JSONException e) {
        Log.d(TAG, e.toString());
      }
    }
  }

}
