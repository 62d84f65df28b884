// Stand-in for the renamed Kotlin string helpers; hands on to kotlin.text.StringsKt.
package text;

import java.util.List;

import kotlin.text.StringsKt;

public final class Strings {
    private Strings() {}

    public static List<String> split(CharSequence text, String delimiter) {
        return StringsKt.split(text, new String[]{delimiter}, false, 0);
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
