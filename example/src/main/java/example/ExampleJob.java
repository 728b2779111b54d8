package example;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.talend.metrics.CBPClient;
import org.talend.metrics.DataReadTracker;
import org.talend.metrics.FileReadIOCount;

/**
 * Plays the job that calls the library: it reads the files named on its command line, counting
 * every read, one event per file, and reports the counts. -DenableCBP and -Dremote are passed to
 * CBPClient.startListenIfNotStarted.
 */
public class ExampleJob {

    public static void main(String[] args) throws IOException {
        CBPClient.startListenIfNotStarted(Boolean.getBoolean("enableCBP"), Boolean.getBoolean("remote"));
        DataReadTracker.setCurrentComponent("example", "tFileInput_1");
        byte[] buffer = new byte[8192];
        for (String file : args) {
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    FileReadIOCount.add(file, n);
                }
            }
            DataReadTracker.incrementEventCounter();
        }
        DataReadTracker.sealCounter();
        CBPClient client = CBPClient.getInstanceForCurrentVM();
        if (client != null) {
            client.sendData();
        }
        System.out.println(DataReadTracker.getDataCounters());
    }
}
