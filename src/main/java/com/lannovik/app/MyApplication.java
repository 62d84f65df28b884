/*
 * Application subclass that adds nothing to the platform's default Application behavior.
 */
package com.lannovik.app;

import android.app.Application;

public final class MyApplication extends Application {
}
