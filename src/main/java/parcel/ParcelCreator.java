/*
 * One creator class serves two Parcelable types, picked by the kind fixed at construction; any
 * kind other than 9 is read as an IntentSenderRequest.
 */
package parcel;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import activityresult.ActivityResult;
import activityresult.IntentSenderRequest;

/**
 * Reads what writeToParcel wrote: kind 9 an ActivityResult, kind 10 an IntentSenderRequest.
 */
public final class ParcelCreator<T> implements Parcelable.Creator<T> {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T createFromParcel(Parcel source) {
        if (this.kind == 9) {
            int resultCode = source.readInt();
            // Reads the code, then a presence int: 0 means no Intent, any other value means an
            // Intent follows. The read order must match the writer's exactly.
            return (T) new ActivityResult(resultCode, source.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(source));
        }
        // Four fields in written order: sender, fill-in intent, flags mask, flags values.
        IntentSender intentSender = source.readParcelable(IntentSender.class.getClassLoader());
        Intent fillInIntent = source.readParcelable(Intent.class.getClassLoader());
        int flagsMask = source.readInt();
        return (T) new IntentSenderRequest(intentSender, fillInIntent, flagsMask, source.readInt());
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T[] newArray(int size) {
        // A typed array rather than Object[], so the caller's cast to T[] holds at runtime.
        return (T[]) (this.kind == 9 ? new ActivityResult[size] : new IntentSenderRequest[size]);
    }
}
