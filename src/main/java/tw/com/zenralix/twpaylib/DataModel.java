/*
 * Accumulates parsed tag records in memory and writes them, plus a derived payment summary, to
 * JSON files in the app's private files directory. insertRecord appends each record to one JSON
 * array and indexes its position under the parent tag ID followed by the tag ID, and
 * getValueByFullTagID reads values back through that index. saveToJsonFile dumps the raw record
 * array. saveTWQRPJsonFile looks up fixed keys, splits the 3501 value, builds a D-parameter query
 * string and a URL, and writes one summary row. Records must be inserted before either save, since
 * keys not yet inserted read back as empty strings.
 */
package tw.com.zenralix.twpaylib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataModel extends Common {
  public static final String TAG = "DataModel";

  /**
   * Position the next inserted record will take in the array; it is only incremented after a row
   * has been put, so it stays equal to the array length.
   */
  int current_record_no = 0;
  /**
   * Root object whose array under the parse-result key holds every inserted record in insertion
   * order.
   */
  JSONObject json;
  /**
   * Maps parent tag ID plus tag ID, joined with no separator, to the record's array position; a
   * repeated key is overwritten, so lookups return the latest record for that key.
   */
  Hashtable<String, Integer> index_ByFullTagID = null;

  public DataModel(){
    Log.d(TAG,"DataModel() >>>");
    try {
      this.json = new JSONObject();
      this.json.put(PARSED_JSON_ROOT_KEY, new JSONArray());
      current_record_no = 0;
      index_ByFullTagID = new Hashtable<String,Integer>();
    }catch(JSONException e){
      Log.d(TAG,e.toString());
    }finally {
      Log.d(TAG,"DataModel() <<<");
    }
  }

  /**
   * Appends one record and indexes it by the joined key, e.g. parent "62" and tag "01" give
   * "6201". The index stores current_record_no before the increment, so it matches the slot just
   * filled; on a JSONException nothing is indexed and the counter does not advance.
   */
  public void insertRecord(String parent_tagid, String tagid, int length, String value){
    Log.d(TAG,"  insertRecord() >>>");

    Log.d(TAG,String.format("  parent_tagid=%s, tagid=%s, length=%d, value=%s", parent_tagid, tagid, length, value));
    try {
      JSONArray json_array = json.getJSONArray(PARSED_JSON_ROOT_KEY);
      JSONObject json_row = new JSONObject();
      json_row.put("parent_tagid", parent_tagid);
      json_row.put("tagid", tagid);
      json_row.put("length", length);
      json_row.put("value", value);

      json_array.put(json_row);

      // 建立索引
      String full_tagid = String.format("%s%s",parent_tagid,tagid);
      index_ByFullTagID.put(full_tagid, current_record_no);

      current_record_no++;
      Log.d(TAG,String.format("    index_ByFullTagID() OK. current_record_no=[%d] ",current_record_no));
    }catch(JSONException e){
      Log.d(TAG,e.toString());
    }finally {
      Log.d(TAG,"  insertRecord() >>>");
    }
  }

  /**
   * Overwrites parse_result.json in the app files directory with the whole record object as one
   * line of JSON; an IOException is logged and not rethrown, so callers get no failure signal.
   */
  public void saveToJsonFile(Context context){
    File targetFile;
    String targetFilePath;
    BufferedWriter writer;

    Log.d(TAG, "saveToJsonFile(context) >>>");
    try {
      Log.d(TAG, String.format("    jsonFilePath=%s/%s", context.getFilesDir().getAbsolutePath(),Common.PARSED_JSON_FILE));

      targetFilePath = String.format("%s/%s",context.getFilesDir(),Common.PARSED_JSON_FILE);
      targetFile = new File(targetFilePath);

      writer = new BufferedWriter(new FileWriter(targetFile));
      if( null != json ) {
        writer.write(json.toString());
        Log.d(TAG, String.format("    json is not null, write to [%s] OK.",targetFilePath));
      }else{
        Log.d(TAG, "    **Error: json is null");
      }

      writer.close();

    } catch (IOException e) {
      Log.d(TAG, e.toString());
    }finally{
      Log.d(TAG, "saveToJsonFile(context) <<<");
    }

  }


  /**
   * Summary object rebuilt on every saveTWQRPJsonFile call; it holds one row under the
   * parse-result root key.
   */
  JSONObject twqrp_json;

  // 輸出 TWQRP 規格的 JSON 字串。
  public void saveTWQRPJsonFile(Context context){
    JSONObject json_row;
    String txn_amount;
    String bill_number;
    String txn_currency;

    String global_unique_id;
    String tag_3501;
    String version = "";
    String country_code = "" ;
    String security_code = "" ;
    String merchant_acqinfo = "";
    String twqrp_url;
    String merchant_name;

    Log.d(TAG, "saveTWQRPJsonFile(context) >>>");
    try {
      twqrp_json = new JSONObject();
      twqrp_json.put(PARSED_JSON_ROOT_KEY, new JSONArray());
      json_row = new JSONObject();

      // Every lookup returns an empty string for a missing key, so the length() and equals() calls
      // below need no null checks, and the JSON fields then hold empty strings too.
      global_unique_id = getValueByFullTagID("3500");
      Log.d(TAG,String.format("  global_unique_id = [%s]",global_unique_id));

      merchant_name = getValueByFullTagID("6401");

      tag_3501 = getValueByFullTagID("3501");
      Log.d(TAG,String.format("  tag_3501 = [%s]",tag_3501));
      // Tag 3501 is split by fixed positions: version 0-2, country code 2-5, security code 5-17,
      // acquirer info from 17 on. A value shorter than 17 characters leaves all four empty.
      if( tag_3501.length() >= 17) {
        version = tag_3501.substring(0, 2);
        country_code = tag_3501.substring(2,5);
        security_code = tag_3501.substring(5,17);
        merchant_acqinfo = tag_3501.substring(17);
      }

      json_row.put("global_unique_id", global_unique_id);
      json_row.put("merchant_name", merchant_name);
      json_row.put("version", version);
      json_row.put("country_code",country_code);
      json_row.put("security_code",security_code);
      json_row.put("merchant_acqinfo",merchant_acqinfo);

      // 一、交易金額 //
      txn_amount = getValueByFullTagID("0054");
      json_row.put("txn_amount",txn_amount);
      Log.d(TAG,String.format("  txn_amount = [%s]",txn_amount));

      // 二、帳單號碼 //
      bill_number = getValueByFullTagID("6201");
      json_row.put("bill_number", bill_number);
      Log.d(TAG,String.format("  bill_number = [%s]",bill_number));

      // 三、交易貨幣 //
      txn_currency = getValueByFullTagID("0053");
      json_row.put("txn_currency", txn_currency);
      Log.d(TAG,String.format("  txn_currency = [%s]",txn_currency));

      //////////////////////////////////////////////////////////
      // 產生 url queryString
      ArrayList<String> query_params=new ArrayList<String>();
      // D1 = 交易金額
      if( !txn_amount.equals("")){
        try {
          // Converts to an integer count of hundredths, rounded down, so "12.5" becomes 1250.
          // The decimal point is moved exactly, so "0.29" gives 29. Non-numeric text leaves D1
          // out, and a result above Integer.MAX_VALUE is capped at that value by the cast.
          int txn_amount_no_dot = (int) Math.floor(new BigDecimal(txn_amount).movePointRight(2).doubleValue());
          query_params.add(String.format("D1=%s",String.valueOf(txn_amount_no_dot)));
        }catch( NumberFormatException exp ){
          // do nothing.
        }
      }

      // D2 = 帳單號碼
      if( !bill_number.equals("")) {
        query_params.add( String.format("D2=%s", bill_number));
      }
      // D3 and D11 are added even when empty; e.g. with a 3501 value shorter than 17 characters
      // and no amount, bill or currency, the query becomes "D3=&D11=".
      query_params.add( String.format("D3=%s",security_code) );

      // D10 = 交易貨幣代碼
      if( !txn_currency.equals("")) {
        query_params.add( String.format("D10=%s",txn_currency) );
      }

      // D11 = merchant_acqinfo
      query_params.add( String.format("D11=%s",merchant_acqinfo));

      // Puts '&' between entries but not after the last, so ["D1=1250","D3=X"] becomes
      // "D1=1250&D3=X".
      StringBuilder sb=new StringBuilder();
      for(int i=0;i<query_params.size();i++) {
        sb.append(query_params.get(i));
        if( i < query_params.size() - 1 ) {
          sb.append("&");
        }
      }

      String query_str_D = sb.toString();

      ////////////////////////////////////////////////////////////////////////
      // 加入 twqrp_url
      if( global_unique_id.equalsIgnoreCase("tw.com.twqrp")){
        // A case-insensitive match on the unique ID swaps in the literal scheme "TWQRP"; otherwise
        // the ID itself is the scheme. The path is the merchant name, the country code, the fixed
        // segment 01, then the version, followed by the query.
        twqrp_url = String.format("%s://%s/%s/01/%s?%s","TWQRP",merchant_name,country_code,version,query_str_D);
      }else{
        twqrp_url = String.format("%s://%s/%s/01/%s?%s",global_unique_id,merchant_name,country_code,version,query_str_D);
      }
      json_row.put("twqrp_url",twqrp_url);
      twqrp_json.getJSONArray(PARSED_JSON_ROOT_KEY).put(json_row);
      Log.d(TAG,String.format("  twqrp_url = [%s]",twqrp_url));
      Log.d(TAG,String.format("    twqrp_json=%s", twqrp_json.toString()));

      File targetFile;
      // The file is written only after the URL is built, so a JSONException earlier skips the
      // write; the file is overwritten, not appended.
      String targetFilePath = String.format("%s/%s",context.getFilesDir(),Common.TWQRP_JSON_FILE);
      targetFile = new File(targetFilePath);

      BufferedWriter writer;
      writer = new BufferedWriter(new FileWriter(targetFile));
      writer.write(this.twqrp_json.toString());
      writer.close();

    } catch (JSONException e) {
      Log.d(TAG, e.toString());
    }catch (IOException e) {
      Log.d(TAG, e.toString());
    }finally{
      Log.d(TAG, "saveTWQRPJsonFile(context) <<<");
    }

  }



  // s: ok; f: record not found.
  public String getValueByFullTagID(String full_tagid){
    // Returns the value stored for the joined key, or an empty string when the key was never
    // inserted or the row cannot be read, so a missing tag and a present empty value look the same
    // to callers.
    Log.d(TAG, String.format("getValueByFullTagID(%s) >>>",full_tagid));

    if( null != index_ByFullTagID.get(full_tagid) ) {
      // The index was checked as non-null just above, so this unboxing does not fail.
      int row_no = index_ByFullTagID.get(full_tagid);
      Log.d(TAG, String.format("  ** record found. row_no = [%d]",row_no));

      try {
        JSONObject json_obj = this.json.getJSONArray(PARSED_JSON_ROOT_KEY).getJSONObject(row_no);
        Log.d(TAG, String.format("  parent_tagid = %s",json_obj.getString("parent_tagid")));
        Log.d(TAG, String.format("         tagid = %s",json_obj.getString("tagid")));
        Log.d(TAG, String.format("        length = %d",json_obj.getInt("length")));
        Log.d(TAG, String.format("         value = %s",json_obj.getString("value")));

        Log.d(TAG, String.format("getValueByFullTagID(%s) <<<",full_tagid));

        return json_obj.getString("value");

      }catch (JSONException e){
        Log.d(TAG, e.toString());
      }
    }

    Log.d(TAG, String.format("  **Error: record(%s) not found.",full_tagid));
    Log.d(TAG, String.format("getValueByFullTagID(%s) <<<",full_tagid));

    return "";
  }

}
