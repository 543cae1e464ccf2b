/*
 * Holds one parsed tag record with its parent tag ID, tag ID, length and value, plus a child list
 * that starts empty with hasChild false.
 */
package tw.com.zenralix.twpaylib;

import java.util.ArrayList;

public class Record extends Common {
  public static final String TAG = "Record";
  String parent_tagid;
  String tagid;
  int length;
  String value;
  Boolean hasChild;
  ArrayList<Record> child_records=null;

  public Record(String parent_tagid,String tagid,int length,String value) {
    super();
    this.parent_tagid = parent_tagid;
    this.tagid = tagid;
    this.length = length;
    this.value = value;
    this.hasChild = false;
    this.child_records = new ArrayList<Record>();
  }

  public Record(){
    this("","",0,"");
  }

  @Override
  public String toString(){
    // Joins the fields with colons, e.g. parent "62", tag "01", length 3 and value "ABC" give
    // "62:01:3:ABC"; the no-argument record gives "::0:".
    return String.format("%s:%s:%d:%s", parent_tagid,tagid,length,value);
  }


}
