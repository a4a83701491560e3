// Stand-in for the host server, written for this project.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * java -jar standin-server.jar in a working folder: loads plugins/*.jar, then runs each line of
 * standard input as a console line, echoed as "&gt; line"; "stop" or the end of input stops the server.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandinServer server = new StandinServer(new File(""), out::println);
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            out.println("> " + line);
            if (line.strip().equals("stop")) break;
            server.run(line);
        }
        server.stop();
        // Threads a plug-in started itself must not keep the process alive.
        System.exit(0);
    }
}
