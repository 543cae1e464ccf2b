/*
 * Validates and parses one QR payment message held as a string of two-digit tag, two-digit length
 * and value fields. The usual order is checkSize, checkPayload and checkCRC on the raw text, then
 * rootParse for a flat framing check or fullParse to build a record tree. fullParse sets the flags
 * read by getQRtype, fills supported_scheme for getSupportScheme, and through dumpRecord rebuilds
 * the DataModel that convertToTaiwanPay reads. Every result lives in instance fields, so one
 * Verifier serves one message.
 */
package tw.com.zenralix.twpaylib;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Verifier extends Common {
    public static final String TAG = "Verifier";
    /**
     * Bit values from CardType that isSupported accepts; the check is an exact match, so combined
     * bit masks are not accepted.
     */
    static final int[] supportedCards = {
            CardType.VISA,
            CardType.MASTER,
            CardType.JCB,
            CardType.QRP
    };

    /**
     * Replaced by a new DataModel on every dumpRecord call, so convertToTaiwanPay only sees data
     * from the latest successful fullParse.
     */
    DataModel model = null;

    /**
     * Tag dictionary used only for lookups and logging during fullParse; a missing tag does not
     * stop parsing.
     */
    EmvcoModel emvco_model = null;

    /**
     * Raw message text; every check and parse works on it by character index, so each tag and
     * length is two characters wide.
     */
    String txn_msg = null;

    /**
     * Top-level records from the last fullParse; nested templates keep their own children in each
     * Record's child_records.
     */
    ArrayList<Record> root_records = null;

    //將已出現的Scheme存到這邊
    Hashtable<String, Integer> supported_scheme = null;
    Boolean isCRCerror;
    String crc;
    Context context;

    /**
     * Both flags start false and are set only by fullParse; getQRtype combines them into one code.
     */
    Boolean isEMV;
    Boolean isTWQRP;

    public Verifier(Context context, String msg) {
        this.isCRCerror = false;
        Log.d(TAG, "Verifier() >>>");
        this.context = context;
        this.crc = null;
        this.isEMV = false;
        this.isTWQRP = false;
        this.txn_msg = msg;
        this.root_records = new ArrayList<Record>();
        this.supported_scheme = new Hashtable<String, Integer>();
        this.model = new DataModel();
        this.emvco_model = new EmvcoModel(context);
        Log.d(TAG, "Verifier() <<<");
    }

    /*
     * 檢查大小
     */
    public Boolean checkSize() {
        Log.d(TAG, "checkSize() >>> ");
        Boolean check_result = false;
        if (this.txn_msg != null) {
            int msg_length = this.txn_msg.length();
            Log.d(TAG, String.format("    msg_length=%d", msg_length));
            // A message of exactly 512 characters passes; null fails.
            if (msg_length <= 512)
                check_result = true;
        }
        Log.d(TAG, "checkSize() <<<");
        return check_result;
    }

    /*
     * 檢查開始及結束的字串是否正確
     */
    public Boolean checkPayload() {
        Log.d(TAG, "checkPayload() >>> ");
        Boolean check_result = false;
        // Eight characters are the minimum needed to slice both the start field and the four
        // characters before the CRC value.
        if (this.txn_msg != null && this.txn_msg.length() >= 8) {
            int msg_length = this.txn_msg.length();
            String payload_start = this.txn_msg.substring(0, 6);
            // With the CRC as the last four characters, the four before them must be tag 63 with
            // length 04, i.e. the CRC field header.
            String payload_crc_end = this.txn_msg.substring(msg_length - 8, msg_length - 4);
            Log.d(TAG, String.format("    length=%d", msg_length));
            Log.d(TAG, String.format("    start=%s", payload_start));
            Log.d(TAG, String.format("    end=%s", payload_crc_end));
            // Read as a field, the start must be tag 00, length 02, value 01.
            if (payload_start.equals("000201")) {
                if (payload_crc_end.equals("6304"))
                    check_result = true;
            }
        }

        Log.d(TAG, String.format("    check_result=%b", check_result));
        Log.d(TAG, "checkPayload() <<<");
        return check_result;
    }

    /*
     * 計算CRC
     */
    public String calcCRC() {
        Log.d(TAG, "calcCRC() >>> ");
        String result = null;
        if (this.txn_msg != null && this.txn_msg.length() >= 4) {
            int msg_length = this.txn_msg.length();
            // The CRC covers everything except its own four value characters, so the "6304" header
            // is included in the input.
            String raw_msg = this.txn_msg.substring(0, msg_length - 4);

            Log.d(TAG, String.format("    length=%d", msg_length));
            Log.d(TAG, String.format("    raw_msg=%s", raw_msg));

            try {
                byte[] byte_msg = raw_msg.getBytes("UTF-8");
                // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, fed most significant bit
                // first, one bit per inner step.
                int crc = 0xFFFF;
                for (int i = 0; i < byte_msg.length; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        // Takes bit 7 first; j counts from the high end of the byte.
                        Boolean bit = ((byte_msg[i] >> (7 - j) & 1) == 1);
                        Boolean c15 = ((crc >> 15 & 1) == 1);
                        crc <<= 1;
                        // When the incoming bit differs from the old top bit, the shifted register
                        // is XORed with the polynomial; otherwise it is only shifted.
                        if (bit ^ c15)
                            crc ^= 0x1021;
                    }
                }
                // The left shifts let bits climb above bit 15 in the int, so masking here keeps
                // the 16-bit result.
                crc &= 0xFFFF;
                // Four uppercase hex digits, zero padded, matching the width of the CRC field.
                result = String.format("%04X", crc);
                Log.d(TAG, String.format("    result=%s", result));
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }
        Log.d(TAG, "calcCRC() <<<");
        return result;
    }

    /*
     * 檢查Message CRC是否正確
     */
    public Boolean checkCRC() {
        Log.d(TAG, "checkCRC() >>> ");
        Boolean check_result = false;
        if (this.txn_msg != null && this.txn_msg.length() >= 4) {
            // calcCRC returns null only when the message is shorter than four characters or
            // encoding fails; the guard above rules out the first, and equalsIgnoreCase on null
            // gives false.
            String calculated_crc = this.calcCRC();
            Log.d(TAG, String.format("    myCRC=%s", calculated_crc));
            int msg_length = this.txn_msg.length();
            Log.d(TAG, String.format("    length=%d", msg_length));
            String txn_msg_crc = this.txn_msg.substring(msg_length - 4, msg_length);
            Log.d(TAG, String.format("    txn_msg_crc=%s", txn_msg_crc));
            // Case is ignored, so a lowercase CRC in the message also matches.
            if (txn_msg_crc.equalsIgnoreCase(calculated_crc))
                check_result = true;
        }
        Log.d(TAG, "checkCRC() <<<");
        return check_result;
    }

    /*
     * 取得QRCodeType
     */
    public int getQRtype() {
        // Returns 2 when both flags are set, 1 for EMV only, 3 for TWQRP only, -1 for neither.
        // Since isTWQRP can be set before fullParse fails, a failed parse can still yield 3.
        if (this.isEMV && this.isTWQRP)
            return 2;
        else if (this.isEMV)
            return 1;
        else if (this.isTWQRP)
            return 3;
        return -1;
    }


    /*
     * Root Parse
     */
    public int rootParse() {
        Log.d(TAG, "rootParse >>>");
        Log.d(TAG, String.format("  txn_msg=%s", this.txn_msg));

        if (this.txn_msg != null) {
            int max_limit = this.txn_msg.length();
            int current_limit = max_limit;
            Log.d(TAG, String.format("  current_limit=%d", current_limit));

            int pos = 0;
            for (pos = 0; pos < max_limit; ) {
                // A field needs at least four characters for its tag and length; fewer leftover
                // characters mean a truncated field.
                if (pos + 4 > max_limit) {
                    Log.d(TAG, "rootParse <<<");
                    return -1;
                }
                String tag_id = this.txn_msg.substring(pos, pos + 2);
                pos += tag_id.length();

                // Only built for logging; rootParse records nothing.
                String full_tagid = String.format("00%s", tag_id);

                String length = this.txn_msg.substring(pos, pos + 2);
                pos += length.length();

                int value_length;
                try {
                    // Non-numeric lengths end the scan with -1 instead of throwing.
                    value_length = Integer.parseInt(length);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "rootParse <<<");
                    return -1;
                }
                // parseInt accepts a sign, so "-1" would parse; the negative check rejects it, and
                // the bound check rejects a value running past the end.
                if (value_length < 0 || pos + value_length > max_limit) {
                    Log.d(TAG, "rootParse <<<");
                    return -1;
                }

                // Example: for "000201" the tag is "00", the length "02", the value "01", and pos
                // moves from 0 to 6.
                String value = this.txn_msg.substring(pos, pos + value_length);
                pos += value.length();

                Log.d(TAG, String.format("  [%d-%d]: T=%s, L=%s, V=%s, current_limit=%d, full_tagid=%s", pos - tag_id.length() - length.length() - value.length(), pos, tag_id, length, value, current_limit, full_tagid));
            }
            // The loop only ends with pos equal to max_limit, so this is reached for any non-null
            // message that frames cleanly; an empty message also returns 0 here.
            if (pos == max_limit) {
                Log.d(TAG, "rootParse <<<");
                return 0;
            }
        }
        Log.d(TAG, "rootParse <<<");
        return -1;
    }

    /*
     * Full Root Parse
     */
    public int fullParse() {
        Log.d(TAG, "fullParse >>>");
        Log.d(TAG, String.format("  txn_msg=%s", this.txn_msg));

        Stack<Integer> limit_stack = new Stack<Integer>();
        Stack<ArrayList<Record>> record_stack = new Stack<ArrayList<Record>>();
        Stack<String> tagid_stack = new Stack<String>();
        ArrayList<Record> records = null;
        // Results are reset at the start, but records and schemes added before a failure stay in
        // place after the -1 return.
        this.root_records = new ArrayList<Record>();
        this.supported_scheme = new Hashtable<String, Integer>();
        records = root_records;
        if (this.txn_msg != null) {
            int max_limit = this.txn_msg.length();
            Log.d(TAG, String.format("  max_limit=%d", max_limit));

            int prev = 0;
            int pop_count = 0;
            // The bottom limit is the end of the message; while prev stays below it, it is never
            // popped.
            limit_stack.push(max_limit);
            String tag = "00";
            tagid_stack.push(tag);
            try {
                while (prev < max_limit) {
                    Log.d(TAG, String.format("  prev=[%d], stack_limit=[%s], stack_record=[%s], stack_tag=[%s]", prev, limit_stack, record_stack, tagid_stack));

                    pop_count = 0;

                    // Pops every limit that ends at prev. The first pop is the field just finished
                    // (a leaf or an empty template) and restores nothing; each further pop closes
                    // an enclosing template and restores its parent list and tag. Example: at the
                    // end of a template whose last child is a leaf, two limits pop, and only the
                    // second restores the parent level.
                    while (prev == limit_stack.peek()) {
                        limit_stack.pop();
                        if (pop_count > 0) {
                            if (record_stack.size() > 0)
                                records = record_stack.pop();
                            if (tagid_stack.size() > 0)
                                tag = tagid_stack.pop();
                        }
                        Log.d(TAG, String.format("  prev=[%d], stack_limit=[%s], stack_record=[%s], stack_tag=[%s]", prev, limit_stack, record_stack, tagid_stack));
                        pop_count++;
                    }

                    String tag_id = this.txn_msg.substring(prev, prev + 2);
                    prev += tag_id.length();

                    // Full ids join the parent tag and the tag, e.g. tag 35 at the top gives
                    // "0035", and its child 00 gives "3500".
                    String full_tagid = String.format("%s%s", tag, tag_id);

                    String length = this.txn_msg.substring(prev, prev + 2);
                    prev += length.length();

                    // prev 停在 value 起點，巢狀 tag 從這裡繼續往內解析
                    String value = this.txn_msg.substring(prev, prev + Integer.parseInt(length));

                    // Called for every field, but only top-level ids ("00" + tag) fall in its
                    // mapped ranges; child ids begin with their parent tag (29 or more) and parse
                    // to 2900 or more.
                    addToSupportScheme(full_tagid);

                    if (full_tagid.equalsIgnoreCase("3500")) {
                        Log.d(TAG, "  full_tagid equal 3500");
                        if (value.equalsIgnoreCase("tw.com.twqrp")) {
                            this.isTWQRP = true;
                            Log.d(TAG, "  isTWQRP -> true");
                        }
                    }

                    Log.d(TAG, String.format("  tag_id=%s, full_tagid=%s, length=%s, value=%s", tag_id, full_tagid, length, value));

                    if (tag_id != null) {
                        EmvcoTag emvco_tag = this.emvco_model.getRecordByTagID(full_tagid);
                        if (emvco_tag == null) {
                            Log.d(TAG, String.format("   **EMVCoModel.getRecordByTagID(%s) NOT FOUND.", full_tagid));
                        } else {
                            Log.d(TAG, String.format("   EMVCoModel.getRecordByTagID(%s) OK", full_tagid));
                            Log.d(TAG, String.format("     tagName=%s, format=%s, compare_method=%s, length=%d", emvco_tag.tag_name, emvco_tag.format, emvco_tag.compare_method, emvco_tag.length));
                        }
                    }
                    // For a leaf this limit equals the new prev after the skip below; for a
                    // template it is where its children end.
                    limit_stack.push(prev + Integer.parseInt(length));

                    Log.d(TAG, String.format("  [%d-%d]: T=%s, L=%s, V=%s, full_tagid=%s", prev - tag_id.length() - length.length(), prev + Integer.parseInt(length), tag_id, length, value, full_tagid));

                    Record new_record = new Record(tag, tag_id, Integer.parseInt(length), value);
                    records.add(new_record);

                    // A nested tag keeps prev at its value start so its children are read next,
                    // and switches the current list and tag to the new record. The test uses only
                    // the two-digit tag, so a child with a nested tag id also opens a level.
                    if (isNestedTag(tag_id)) {
                        record_stack.push(records);
                        new_record.child_records = new ArrayList<Record>();
                        new_record.hasChild = true;

                        records = new_record.child_records;
                        tagid_stack.push(tag);
                        tag = tag_id;
                    } else {
                        prev += Integer.parseInt(length);
                    }
                    Log.d(TAG, String.format("    prev=[%d], stack_limit=[%s], stack_record=[%s], stack_tag=[%s]", prev, limit_stack, record_stack, tagid_stack));
                }
                // Set only when the whole message is consumed; an exception in dumpRecord still
                // returns -1 with isEMV already true.
                this.isEMV = true;
                this.dumpRecord(context);
            } catch (Exception e) {
                return -1;
            }

        }
        Log.d(TAG, "fullParse <<<");
        return 0;
    }


    /*
     * Tag format check, always returns 0
     */
    public int checkTagFormat(String tag_id, String tag_name, String format, String value) {
        return 0;
    }

    /*
     * Dump Record Content
     */
    public void dumpRecord(Context context) {
        Log.d(TAG, "dumpRecord >>>");
        model = new DataModel();

        if (root_records != null) {
            Record r = null;
            for (int i = 0; i < root_records.size(); ++i) {
                r = root_records.get(i);
                Log.d(TAG, String.format("  record [%d]: [%s][%s][%d][%s]", i, r.parent_tagid, r.tagid, r.length, r.value));
                // Inserted as parent id, tag, length, value; top-level records carry parent id
                // "00".
                model.insertRecord(r.parent_tagid, r.tagid, r.length, r.value);

                if (r.hasChild) {
                    Record child_record;
                    for (int j = 0; j < r.child_records.size(); ++j) {
                        child_record = r.child_records.get(j);
                        Log.d(TAG, String.format("    ->[%d]:[%s][%s][%d][%s]", j, child_record.parent_tagid, child_record.tagid, child_record.length, child_record.value));
                        model.insertRecord(child_record.parent_tagid, child_record.tagid, child_record.length, child_record.value);
                    }
                }
            }
            model.saveToJsonFile(context);
            model.saveTWQRPJsonFile(context);
        }
        if (supported_scheme != null)
            Log.d(TAG, String.format("    supported_scheme=%s", supported_scheme));
        Log.d(TAG, "dumpRecord <<<");
    }

    /*
     * 檢查是否為nest
     */
    public Boolean isNestedTag(String tag_id) {
        Boolean isNested = false;
        switch (Integer.parseInt(tag_id)) {
            case 29:
            case 31:
            case 35:
            case 62:
            case 64:
            case 80:
            case 86:
            case 91:
                isNested = true;
        }

        return isNested;
    }

    /*
     * 是否supported
     */
    public Boolean isSupported(int scheme) {
        for (int card : supportedCards) {
            if (card == scheme)
                return true;
        }
        return false;
    }

    /*
     * 將以出現的Scheme存入Hashtable
     */
    public int addToSupportScheme(String full_tagid) {
        if (full_tagid == null) {
            return -1;
        }
        if (!full_tagid.matches("[0-9]+")) {
            return -2;
        }
        switch (Integer.parseInt(full_tagid)) {
            case 2:
            case 3:
                // Values are always 1, so the table acts as a set of keys; repeated ids change
                // nothing.
                supported_scheme.put("V", 1);
                Log.d(TAG, String.format("  **Verifier.addToSupportScheme(%s) to V", full_tagid));
                break;
            case 4:
            case 5:
                supported_scheme.put("M", 1);
                Log.d(TAG, String.format("  **Verifier.addToSupportScheme(%s) to M", full_tagid));
                break;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                supported_scheme.put("T", 1);
                Log.d(TAG, String.format("  **Verifier.addToSupportScheme(%s) to T", full_tagid));
                break;
            case 6:
            case 7:
            case 8:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                supported_scheme.put("E", 1);
                Log.d(TAG, String.format("  **Verifier.addToSupportScheme(%s) to E", full_tagid));
                break;
            case 11:
            case 12:
                supported_scheme.put("A", 1);
                Log.d(TAG, String.format("  **Verifier.addToSupportScheme(%s) to A", full_tagid));
                break;
            case 15:
            case 16:
                supported_scheme.put("U", 1);
                Log.d(TAG, String.format("  **Verifier.addToSupportScheme(%s) to U", full_tagid));
                break;
            case 9:
            case 10:
                supported_scheme.put("D", 1);
                Log.d(TAG, String.format("  **Verifier.addToSupportScheme(%s) to D", full_tagid));
                break;
            case 13:
            case 14:
                supported_scheme.put("J", 1);
                Log.d(TAG, String.format("  **Verifier.addToSupportScheme(%s) to J", full_tagid));
                break;
            default:
                break;
        }
        return 0;
    }

    /*
     * Scheme清單
     */
    public ArrayList<String> getSupportScheme() {
        Log.d(TAG, "getSupportScheme >>>");
        // A message that yields no top-level records is parsed again on every call.
        if (this.root_records.size() == 0)
            fullParse();
        ArrayList<String> list = new ArrayList<String>(supported_scheme.keySet());
        Log.d(TAG, String.format("    list=%s", list));
        Log.d(TAG, "getSupportScheme <<<");
        return list;
    }

    /*
     * 轉換成台灣pay格式
     */
    public String convertToTaiwanPay() {
        Log.d(TAG, "convertToTaiwanPay() >>>");
        String result = "";
        // twqrp_json is read from the model rebuilt by dumpRecord, so fullParse must succeed first
        // for this to reflect the current message.
        if (model.twqrp_json != null) {
            try {
                JSONArray list = model.twqrp_json.getJSONArray(PARSED_JSON_ROOT_KEY);
                if (list != null) {
                    if (list.length() > 0) {
                        JSONObject obj = list.getJSONObject(0);
                        if (obj != null) {
                            if (obj.has("twqrp_url")) {
                                result = obj.getString("twqrp_url");
                            }
                        }
                        Log.d(TAG, "OK");
                    } else {
                        Log.d(TAG, "    list.length() == 0");
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
        Log.d(TAG, "convertToTaiwanPay() <<<");
        return result;
    }

    /**
     * Distinct single-bit values with NONE as -1; only the bit values appear in supportedCards.
     */
    class CardType {
        static final int VISA = 0x01;
        static final int MASTER = 0x02;
        static final int JCB = 0x04;
        static final int QRP = 0x08;
        static final int NONE = -1;
    }


}
