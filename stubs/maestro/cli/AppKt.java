// A plain stand-in for the Maestro CLI, which drives real devices and browsers and which no
// registry serves. It takes the arguments MaestroFlowRunner builds, reads the flow file (the last
// argument) and writes a JUnit report to --output with one test case, named after the flow file
// and the device it ran on (or web). It drives nothing. It never ships in the module's jar.
package maestro.cli;

import java.nio.file.Files;
import java.nio.file.Path;

public class AppKt {
    public static void main(String[] args) throws Exception {
        String device = "web";
        Path output = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--device")) device = args[i + 1];
            if (args[i].equals("--output")) output = Path.of(args[i + 1]);
        }
        Path flow = Path.of(args[args.length - 1]);
        int lines = Files.readAllLines(flow).size();
        String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<testsuites>\n"
            + "  <testsuite name=\"" + escape(device) + "\" tests=\"1\" failures=\"0\">\n"
            + "    <testcase classname=\"" + escape(device) + "\" name=\"" + escape(flow.getFileName().toString())
            + "\">\n      <system-out>" + lines + " lines read</system-out>\n    </testcase>\n"
            + "  </testsuite>\n"
            + "</testsuites>\n";
        Files.createDirectories(output.toAbsolutePath().getParent());
        Files.writeString(output, report);
        System.out.println("Ran " + flow.getFileName() + " on " + device + "; report: " + output);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
