/*
 * Tests Verifier's size, format and CRC checks, its root and full parsing, its QR type and scheme
 * detection, its TWQRP URL building, and EmvcoModel lookups. Most payloads are the TWQRP sample or
 * one built by emvOnly. New payloads get a valid trailing CRC from withCRC, which takes it from
 * calcCRC itself. Each test creates a fresh Verifier per payload, so no parse state is shared
 * between cases.
 */
package tw.com.zenralix.twpaylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifierTest {
    // The README's sample: TWQRP template 35, amount 100.00, bill INV0001, merchant name TestShop in 64/01.
    static final String TWQRP = "00020101021235480012tw.com.twqrp012801158123456789012004000000005204581253039015406100.005802TW5909TEST SHOP6006Taipei62110107INV000164180002ZH0108TestShop63045283";

    private Verifier verifier(String payload) {
        return new Verifier(RuntimeEnvironment.getApplication(), payload);
    }

    /** Appends the CRC element, its value computed by calcCRC over all that comes before it. */
    private String withCRC(String body) {
        // calcCRC skips the last four characters, so the 0000 placeholder is ignored and the CRC
        // covers the body plus the 6304 header, as checkCRC expects.
        return body + "6304" + verifier(body + "63040000").calcCRC();
    }

    // EMV only: a Visa account in tag 02 and a global unique id other than tw.com.twqrp.
    private String emvOnly() {
        // Tag 02 carries a 16-digit Visa account and tag 35 a 19-character template whose id is
        // com.example.pay, so there is no tw.com.twqrp template. The amount is 12.5.
        return withCRC("000201010211" + "02164761739001010010" + "35190015com.example.pay"
                + "5303901" + "540412.5" + "5802TW" + "5904SHOP" + "6006Taipei");
    }

    private String read(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void checkSize_allowsAtMost512Characters() {
        assertTrue(verifier(TWQRP).checkSize());
        // 512 is the inclusive limit: 512 characters pass and 513 fail.
        assertTrue(verifier("0".repeat(512)).checkSize());
        assertFalse(verifier("0".repeat(513)).checkSize());
    }

    @Test
    public void checkPayload_needsFormatIndicatorFirstAndCrcHeaderLast() {
        assertTrue(verifier(TWQRP).checkPayload());
        // 000202 gives the format indicator the value 02 instead of 01, and 6305 gives the CRC
        // element a length other than 04. Either change is rejected.
        assertFalse(verifier("000202" + TWQRP.substring(6)).checkPayload());
        assertFalse(verifier(TWQRP.replace("63045283", "63055283")).checkPayload());
    }

    @Test
    public void calcCRC_andCheckCRC_useCrc16OverAllButTheLastFourCharacters() {
        // 29B1 is the well-known CRC-16/CCITT-FALSE check value for 123456789. The XXXX stands in
        // for the CRC field, which is excluded from the sum.
        assertEquals("29B1", verifier("123456789XXXX").calcCRC());
        assertTrue(verifier(TWQRP).checkCRC());
        // A lowercase 29b1 still passes, so the comparison ignores letter case.
        assertTrue(verifier("12345678929b1").checkCRC());
        assertFalse(verifier(TWQRP.replace("63045283", "63045284")).checkCRC());
    }

    @Test
    public void rootParse_andFullParse_rejectMalformedLengths() {
        assertEquals(0, verifier(TWQRP).rootParse());
        // In the first payload, tag 59 declares 5 characters but only SHOP (4) follows. In the
        // second, the length 0X is not a number. Both parsers return -1.
        for (String bad : new String[] {"0002015905SHOP", "000201590XSHOP"}) {
            assertEquals(-1, verifier(bad).rootParse());
            assertEquals(-1, verifier(bad).fullParse());
        }
    }

    @Test
    public void fullParse_buildsTheRecordTreeAndWritesBothJsonFiles() throws Exception {
        Verifier v = verifier(TWQRP);
        assertEquals(0, v.fullParse());
        // There are 12 root elements: 00, 01, 35, 52, 53, 54, 58, 59, 60, 62, 64 and 63.
        assertEquals(12, v.root_records.size());
        Record template = v.root_records.get(2);
        assertEquals("35", template.tagid);
        assertTrue(template.hasChild);
        // toString joins parent tag, tag, length and value with colons.
        assertEquals("35:00:12:tw.com.twqrp", template.child_records.get(0).toString());
        // 17 is the 12 root records plus the children: two from 35, one from 62 and two from 64.
        assertEquals(17, new JSONObject(read(Common.PARSED_JSON_FILE)).getJSONArray("parse_result").length());
        assertEquals(v.convertToTaiwanPay(), new JSONObject(read(Common.TWQRP_JSON_FILE))
                .getJSONArray("parse_result").getJSONObject(0).getString("twqrp_url"));
        // A 3501 value shorter than its 17 fixed characters still parses, and its parts stay empty.
        Verifier short3501 = verifier(withCRC("000201010212" + "35250012tw.com.twqrp010501158" + "64080104Shop"));
        assertEquals(0, short3501.fullParse());
        assertEquals("TWQRP://Shop//01/?D3=&D11=", short3501.convertToTaiwanPay());
    }

    @Test
    public void getQRtype_tellsTwqrpFromEmvOnly() {
        Verifier twqrp = verifier(TWQRP);
        twqrp.fullParse();
        assertEquals(2, twqrp.getQRtype());
        Verifier emv = verifier(emvOnly());
        emv.fullParse();
        assertEquals(1, emv.getQRtype());
    }

    @Test
    public void getSupportScheme_listsTheSchemesOfTheRootTags() {
        assertEquals(new ArrayList<String>(Arrays.asList("T")), verifier(TWQRP).getSupportScheme());
        assertEquals(new HashSet<String>(Arrays.asList("V", "T")), new HashSet<String>(verifier(emvOnly()).getSupportScheme()));
    }

    @Test
    public void convertToTaiwanPay_buildsTheUrlFromTheParsedRecords() {
        Verifier twqrp = verifier(TWQRP);
        twqrp.fullParse();
        // D1 is 100.00 in hundredths. D2 is the bill number from 62/01, D10 the currency from tag
        // 53, and D3 and D11 are the pieces of 3501 after 01158.
        assertEquals("TWQRP://TestShop/158/01/01?D1=10000&D2=INV0001&D3=123456789012&D10=901&D11=00400000000",
                twqrp.convertToTaiwanPay());
        Verifier emv = verifier(emvOnly());
        emv.fullParse();
        // Its own global unique id leads; 12.5 becomes 1250 hundredths.
        assertEquals("com.example.pay:////01/?D1=1250&D3=&D10=901&D11=", emv.convertToTaiwanPay());
        // 0.29 * 100 falls just below 29 as a double; D1 still counts 29 hundredths.
        Verifier cents = verifier(withCRC(TWQRP.substring(0, TWQRP.length() - 8).replace("5406100.00", "54040.29")));
        cents.fullParse();
        assertEquals("TWQRP://TestShop/158/01/01?D1=29&D2=INV0001&D3=123456789012&D10=901&D11=00400000000",
                cents.convertToTaiwanPay());
    }

    @Test
    public void emvcoModel_findsEveryRowByTagIdAndNothingElse() {
        EmvcoModel model = new EmvcoModel(RuntimeEnvironment.getApplication());
        // Lookup keys join the parent tag 00 with the element tag, so 0054 is root tag 54.
        assertEquals("Transaction Amount", model.getRecordByTagID("0054").tag_name);
        assertEquals(13, model.getRecordByTagID("0054").length);
        assertEquals("Payload Format Indicator", model.getRecordByTagID("0000").tag_name);
        assertNull(model.getRecordByTagID("9999"));
        // Indices out of range give null rather than an exception.
        assertNull(model.getRecordByIndex(-1));
        assertNull(model.getRecordByIndex(19));
    }

    @Test
    public void isSupported_answersForTheSupportedCardsOnly() {
        Verifier v = verifier(TWQRP);
        for (int card : new int[] {Verifier.CardType.VISA, Verifier.CardType.MASTER, Verifier.CardType.JCB, Verifier.CardType.QRP})
            assertTrue(v.isSupported(card));
        assertFalse(v.isSupported(Verifier.CardType.NONE));
        // 0x10 matches none of the CardType constants the test passes, so it is unsupported.
        assertFalse(v.isSupported(0x10));
    }
}
