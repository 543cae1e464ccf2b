/*
 * Runs the payload passed as the qr system property through each of Verifier's checks, its parsing
 * and its conversion in turn, and prints every answer on its own line. The Verifier is built over
 * the Robolectric application, so the JSON files it writes go to that application's files
 * directory. Afterwards the example prints whichever of those files exist.
 */
package tw.com.zenralix.twpaylib;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calling app's part: checks and parses the payload given as -Dqr and prints each result.
 * Run it with: mvn -q test -Dtest=VerifierExample -Dqr='<payload>'
 */
@RunWith(RobolectricTestRunner.class)
public class VerifierExample {

    @Test
    public void run() throws Exception {
        // The payload comes straight from the command line, so every call below works on the same
        // unvalidated text.
        Verifier verifier = new Verifier(RuntimeEnvironment.getApplication(), System.getProperty("qr"));
        System.out.println("checkSize: " + verifier.checkSize());
        System.out.println("checkPayload: " + verifier.checkPayload());
        System.out.println("calcCRC: " + verifier.calcCRC());
        System.out.println("checkCRC: " + verifier.checkCRC());
        System.out.println("rootParse: " + verifier.rootParse());
        // fullParse runs before getQRtype and convertToTaiwanPay, which in the tests are read only
        // after a full parse has filled the records.
        System.out.println("fullParse: " + verifier.fullParse());
        System.out.println("getQRtype: " + verifier.getQRtype());
        System.out.println("getSupportScheme: " + verifier.getSupportScheme());
        System.out.println("convertToTaiwanPay: " + verifier.convertToTaiwanPay());
        System.out.println("isSupported(VISA): " + verifier.isSupported(Verifier.CardType.VISA));
        System.out.println("isSupported(MASTER): " + verifier.isSupported(Verifier.CardType.MASTER));
        System.out.println("isSupported(JCB): " + verifier.isSupported(Verifier.CardType.JCB));
        System.out.println("isSupported(QRP): " + verifier.isSupported(Verifier.CardType.QRP));
        System.out.println("isSupported(NONE): " + verifier.isSupported(Verifier.CardType.NONE));
        // A file is printed only if it exists, so a payload that wrote neither file leaves this
        // loop silent.
        for (String name : new String[] {Common.PARSED_JSON_FILE, Common.TWQRP_JSON_FILE}) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            if (file.exists())
                System.out.println(name + ": " + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
    }
}
