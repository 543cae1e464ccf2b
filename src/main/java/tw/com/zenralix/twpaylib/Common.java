/*
 * Holds shared constant names for the bundled tag asset, the two JSON output files and their root
 * keys.
 */
package tw.com.zenralix.twpaylib;

public class Common {

  public static final String EMVCO_JSON_FILE = "emvco.json";
  public static final String EMVCO_JSON_ROOT_KEY = "emvco";
  public static final String PARSED_JSON_FILE = "parse_result.json";
  public static final String PARSED_JSON_ROOT_KEY = "parse_result";
  public static final String TWQRP_JSON_FILE = "twqrp.json";
}
