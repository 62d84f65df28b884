package contracts;

import android.content.Intent;

/**
 * Turns a raw activity result into the value its caller wants.
 */
public interface ResultContract {
    Object parseResult(int resultCode, Intent intent);
}
