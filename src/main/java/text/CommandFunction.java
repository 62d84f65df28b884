package text;

import android.app.Activity;

import functions.NoArgFunction;

/**
 * Kind 2 gives the command the activity was started with: its launching intent's "command" extra,
 * null when there is none.
 */
public final class CommandFunction implements NoArgFunction {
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
