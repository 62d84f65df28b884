// Stand-in for sing-box's libbox binding: a type the app names and never reads.
package libbox;

public class OverrideOptions {
}
