/*
 * Server answer to a hit, passed as a Parcelable from ProximityUtils.handleTrackResponse to
 * ProximityServiceManager and back into showNotification. Fields are set only through the Parcel
 * constructor and read through package-private getters; any string may be null, and the primitive
 * id defaults to 0.
 */
package co.solvania.proximity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the server answers to a hit: a creative to show as a notification and/or a payload for the
 * host app. Parcelable, so it can travel in the show-notification broadcast.
 */
class TrackResponse implements Parcelable {

    /** The creative type whose response is shown as a notification. */
    static final String CREATIVE_TYPE_NOTIFICATION = "notification";

    /**
     * Truncated to int, this becomes both notification id and PendingIntent request code.
     */
    private long id;
    private String creativeType;
    private String title;
    private String text;
    private String snippet;
    private String redirect;
    private String tracked;
    private String payload;

    private TrackResponse(Parcel in) {
        // Reads in exactly the order writeToParcel writes, the id then the seven strings, since
        // the parcel carries no field names; a new field must go at the same position in both.
        id = in.readLong();
        creativeType = in.readString();
        title = in.readString();
        text = in.readString();
        snippet = in.readString();
        redirect = in.readString();
        tracked = in.readString();
        payload = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(creativeType);
        out.writeString(title);
        out.writeString(text);
        out.writeString(snippet);
        out.writeString(redirect);
        out.writeString(tracked);
        out.writeString(payload);
    }

    @Override
    public int describeContents() {
        // No file descriptors among the fields, so no special contents flag.
        return 0;
    }

    /**
     * Android finds this public static CREATOR when it rebuilds the object from the broadcast's
     * extras.
     */
    public static final Creator<TrackResponse> CREATOR = new Creator<TrackResponse>() {
        @Override
        public TrackResponse createFromParcel(Parcel in) {
            return new TrackResponse(in);
        }

        @Override
        public TrackResponse[] newArray(int size) {
            return new TrackResponse[size];
        }
    };

    long getId() {
        return id;
    }

    String getCreativeType() {
        return creativeType;
    }

    String getTitle() {
        return title;
    }

    String getText() {
        return text;
    }

    String getSnippet() {
        return snippet;
    }

    String getRedirect() {
        return redirect;
    }

    /** @return the URL that reports a click on this creative */
    String getTracked() {
        return tracked;
    }

    String getPayload() {
        return payload;
    }
}
