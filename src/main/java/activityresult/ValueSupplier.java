/*
 * Produces one of several values on demand, chosen by kind: a random int, a value from
 * SharedPreferencesAsyncApi.Companion, a new ConnectionOwner, or a fixed int for any other kind.
 */
package activityresult;

import com.lannovik.app.LannoVikService;

import kotlin.jvm.functions.Function0;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;

import libbox.ConnectionOwner;

import kotlin.random.Random;

public final class ValueSupplier implements Function0<Object> {
    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // nextInt(2147418112) gives 0 to 2147418111, so adding 65536 yields 65536 up to
                // Integer.MAX_VALUE without overflow.
                return Random.Default.nextInt(2147418112) + 65536;
            case 1:
                return SharedPreferencesAsyncApi.Companion.h();
            case 2:
                {
                    ConnectionOwner owner = new ConnectionOwner();
                    owner.setUserId(-1);
                    return owner;
                }
            default:
                return 33554432;
        }
    }
}
