package text;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

/**
 * Kind 2 gives the command the activity was started with: its launching intent's "command" extra,
 * null when there is none.
 */
public final class CommandFunction implements Function0<Object> {
    public final int kind;
    public final Activity activity;

    public CommandFunction(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        return this.activity.getIntent().getStringExtra("command");
    }
}
