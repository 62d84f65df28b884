// Stand-in for the renamed Kotlin Function0: a kotlin.jvm.functions.Function0 under its given name.
package functions;

import kotlin.jvm.functions.Function0;

public interface NoArgFunction extends Function0<Object> {
}
