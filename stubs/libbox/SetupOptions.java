// Stand-in for sing-box's libbox binding: the engine's paths and flags.
package libbox;

public class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
}
