/*
 * Loads the tag definition table from the app's bundled emvco.json asset and looks up single
 * definitions by tag ID. The constructor reads the whole asset, parses it, and records each array
 * entry's position under both its TagID and its TagName. getRecordByTagID maps an ID through that
 * index to getRecordByIndex, which wraps the row in an EmvcoTag. Unknown IDs and out-of-range
 * positions give null.
 */
package tw.com.zenralix.twpaylib;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmvcoModel extends Common {
  public static final String TAG = "EmvcoModel";

  /**
   * Parsed asset; the indexes hold positions within its array under the emvco root key.
   */
  JSONObject tag_source;
  Hashtable<String, Integer> index_tagid;
  Hashtable<String, Integer> index_tagname;

  public EmvcoModel(Context context) {
    Log.d(TAG, "EmvcoModel() >>>");

    AssetManager assetManager = context.getAssets();
    try {

      StringBuilder sb = new StringBuilder();
      BufferedReader br;
      InputStream is;
      String line;

      is = assetManager.open(EMVCO_JSON_FILE);
      br = new BufferedReader(new InputStreamReader(is));

      // Lines are concatenated with their line breaks dropped; the JSON parser does not need them.
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
      br.close();
      Log.d(TAG, String.format("   EMVCO_JSON_FILE = [%s], content = [%s]", EMVCO_JSON_FILE, sb.toString()));

      tag_source = new JSONObject(sb.toString());
      index_tagid = new Hashtable<String, Integer>();
      index_tagname = new Hashtable<String, Integer>();

      Log.d(TAG, " create index...");

      JSONArray arr = tag_source.getJSONArray(EMVCO_JSON_ROOT_KEY);
      String tagid;
      String tagname;

      for (int i = 0; i < arr.length(); i++) {
        JSONObject row = arr.getJSONObject(i);
        tagid = row.getString("TagID");
        tagname = row.getString("TagName");

        // If a TagID or TagName appears twice, the later position replaces the earlier one.
        index_tagid.put(tagid, i);
        index_tagname.put(tagname, i);

      }

      Log.d(TAG, " create index OK.");

    } catch (JSONException e) {
      Log.d(TAG, e.toString());
    } catch (IOException e) {
      Log.d(TAG, e.toString());
    }

    Log.d(TAG, "EmvcoModel() <<<");

  }


  /**
   * Returns -1 as the not-found value that getRecordByTagID checks.
   */
  public int getIndexByTagID(String tagID) {
    if (null != index_tagid.get(tagID)) {
      return index_tagid.get(tagID);
    } else
      return -1;
  }


  public EmvcoTag getRecordByIndex(int idx) {
    JSONObject row;
    EmvcoTag tag = null;

    // Negative and too-large positions return null rather than throwing.
    if (idx >= 0) {
      try {
        if (idx < tag_source.getJSONArray(EMVCO_JSON_ROOT_KEY).length()) {
          row = tag_source.getJSONArray(EMVCO_JSON_ROOT_KEY).getJSONObject(idx);
          tag = new EmvcoTag(row);
        }
      } catch (JSONException e) {
        Log.d(TAG, e.toString());
      } catch (Throwable e) {
        // any other failure yields no record
      }
    }
    return tag;
  }

  public EmvcoTag getRecordByTagID(String tagID) {
    int idx = getIndexByTagID(tagID);
    EmvcoTag tag = null;

    if (idx != -1) {
      tag = getRecordByIndex(idx);
    }

    return tag;
  }


}
