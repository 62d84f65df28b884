// Stand-in for sing-box's libbox binding: the engine's entry points, doing what the app relies on
// (config check, set-up, a command server that drives the platform) without running a tunnel.
package libbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    private Libbox() {}

    // Rejects what is not a JSON object, as the engine rejects a config it cannot parse.
    public static void checkConfig(String config) throws JSONException {
        new JSONObject(config);
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static void setup(SetupOptions options) throws IOException {
        File workingDir = new File(options.workingPath);
        if (!workingDir.isDirectory() && !workingDir.mkdirs()) {
            throw new IOException("cannot create " + options.workingPath);
        }
    }

    // The engine's stderr goes to this file; the stand-in writes nothing to it.
    public static void redirectStderr(String path) throws IOException {
        new FileOutputStream(path, true).close();
    }

    public static String version() {
        return "stand-in";
    }
}
