/*
 * Parcelable value describing one extension: its component, code, enabled flag, title,
 * description, type and an optional settings component. The private Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, behind a leading version
 * int. The callback is held only in memory and is never parceled.
 */
package org.telnotia.player.extensions;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information about the extension.
 */
public class ExtensionInfo implements Parcelable {
    private ComponentName component;
    private ComponentName settingsComponent;
    private String title;
    private String description;
    private boolean enabled;
    private int code;
    private int type = 0;
    /**
     * Never written to a parcel, so an instance rebuilt through CREATOR starts with a null
     * callback until setCallback is called again.
     */
    private ExtensionManagerService.ExtensionListener callback;

    public ExtensionInfo() {}

    private ExtensionInfo(Parcel in) {
        // writeToParcel always writes 1 here; a parcel whose leading int is below 1 leaves every
        // field at its default (nulls, false, zero, type 0).
        int version = in.readInt();
        if (version >= 1) {
            component = ComponentName.readFromParcel(in);
            code = in.readInt();
            enabled = in.readInt() == 1;
            title = in.readString();
            description = in.readString();
            // This 0/1 flag is written before type, and the settings component comes after type
            // only when the flag is 1, matching the order used in writeToParcel.
            boolean showSettings = in.readInt() == 1;
            type = in.readInt();
            if (showSettings)
                settingsComponent = ComponentName.readFromParcel(in);
        }
    }

    public ComponentName getComponent() {
        return component;
    }

    public void setCallback(ExtensionManagerService.ExtensionListener callback) {
        this.callback = callback;
    }

    public ExtensionManagerService.ExtensionListener getCallback() {
        return callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must mirror the Parcel constructor exactly: version, component, code,
        // enabled, title, description, settings flag, type, then the optional settings component.
        // component is written unconditionally, so it must be set before parceling.
        dest.writeInt(1);
        component.writeToParcel(dest, 0);
        dest.writeInt(code);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(settingsComponent == null ? 0 : 1);
        dest.writeInt(type);
        if (settingsComponent != null)
            settingsComponent.writeToParcel(dest, 0);
    }

    public static final Parcelable.Creator<ExtensionInfo> CREATOR = new Creator<ExtensionInfo>() {
        @Override
        public ExtensionInfo createFromParcel(Parcel source) {
            return new ExtensionInfo(source);
        }

        @Override
        public ExtensionInfo[] newArray(int size) {
            return new ExtensionInfo[size];
        }
    };
}
