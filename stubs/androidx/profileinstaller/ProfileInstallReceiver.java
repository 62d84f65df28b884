// Stand-in for androidx.profileinstaller's receiver: a broadcast receiver whose result code the
// diagnostics callback sets; this build installs no profiles.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
}
