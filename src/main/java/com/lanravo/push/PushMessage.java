/*
 * Holds one parsed push notification and carries it between components as a Parcelable. parsePush
 * builds it from a data payload: icons come from the application info, and badge, title and
 * message come from fixed keys. When a deepLinkUrl key is present, the URL host supplies the
 * action, and matching that action against the Type constants sets a Navigation target.
 * writeToParcel and CREATOR must handle the fields in the same order. The fields are public and
 * mutable, so callers can adjust title, message and icons after parsing.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Map;

public class PushMessage implements Parcelable {
    public static final String PUSH_MESSAGE = "PushMessage";
    public static final String PLAYER_LEVEL = "PLAYER_LEVEL";
    public static final String ACTION = "action";
    private static final String MESSAGE = "message";
    private static final String TITLE = "title";
    public static final String BADGE = "badge";
    private static final String DEEP_LINK_URL = "deepLinkUrl";

    public int badgeCount;
    public String id;
    public String action;
    public String title;
    public String message;
    public int icon;
    public int smallIcon;
    public String navigation;
    /**
     * Defaults to empty rather than null; parsePush sets it only when the payload has a
     * deepLinkUrl key, and a parcel round trip returns null if null was written.
     */
    public String deepLinkUrl = "";

    public PushMessage(String action) {
        this.action = action;
    }



    static PushMessage parsePush(Context context, Map<String, String> data) {
        // Starts with an empty action, so a payload without deepLinkUrl keeps action "" and
        // navigation null.
        PushMessage push = new PushMessage("");
        int pushIcon = 0;
        try {
            // If the package is not found, only the stack trace is printed, leaving icon and
            // smallIcon at 0.
            pushIcon = context.getPackageManager()
                               .getApplicationInfo(context.getApplicationContext().getPackageName(), 0)
                               .icon;
            push.icon = pushIcon;
            push.smallIcon = pushIcon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing badge gives -1; a value that is present but not numeric throws
        // NumberFormatException out of parsePush.
        push.badgeCount = data.containsKey(BADGE) ? Integer.parseInt(data.get(BADGE)) : -1;
        push.title = data.get(TITLE);
        push.message = data.get(MESSAGE);
        push.id = "";

        if(data.keySet().contains(DEEP_LINK_URL)){
            push.deepLinkUrl = data.get(DEEP_LINK_URL);
            push.action = Uri.parse(push.deepLinkUrl).getHost();
            // A link without a host can still open chat when the action key equals showChat
            // ignoring case; the exact constant is then stored so the case-sensitive switch
            // matches.
            if(push.action == null && data.get(ACTION)!=null && data.get(ACTION).equalsIgnoreCase(Type.SHOW_CHAT)){
               push.action = Type.SHOW_CHAT;
            }
            if (push.action != null) {
                // A PLAYER_LEVEL action in the payload overrides the action taken from the deep link
                if (data.get(ACTION) != null && data.get(ACTION).equals(PLAYER_LEVEL)) {
                    push.action = PLAYER_LEVEL;
                }
                // A String switch compares with equals, so matching is case-sensitive;
                // PLAYER_LEVEL and any unlisted host leave navigation null.
                switch (push.action) {
                    case Type.SHOW_CHAT:
                        push.navigation = Navigation.CHAT;
                        break;
                    case Type.SHOW_STORE:
                        push.navigation = Navigation.STORE;
                        break;
                    case Type.SHOW_LEADERBOARDS:
                        push.navigation = Navigation.LEADERBOARD;
                        break;
                    case Type.SHOW_TROPHIES:
                        push.navigation = Navigation.TROPHY;
                        break;
                    case Type.SHOW_INVITE_FRIENDS:
                        push.navigation = Navigation.INVITE;
                        break;
                    case Type.SHOW_MATCH:
                        push.navigation = Navigation.TOURNAMENT;
                        break;
                    case Type.GET_PROMO:
                        push.navigation = Navigation.PROMO;
                        break;
                    case Type.NEWS:
                        push.navigation = Navigation.NEWS;
                        break;
                }
            }
        }
        return push;
    }

    @Override
    public String toString() {
        // A null message or deep link prints as None, but a null title, action, id or navigation
        // prints as "null".
        String message = this.message != null ? this.message : "None";
        String deepLinkUrl = this.deepLinkUrl != null ? this.deepLinkUrl : "None";

        String formatDescription =
                "PushMessage: action: %s[id: %s]: nav: %s\n" +
                "Content: %s: %s | deepLinkUrl: %s | Badge: %d\n smallIcon: %d, icon: %d";
        return String.format(Locale.getDefault(),
                formatDescription, this.action, this.id, this.navigation,
                this.title, message, deepLinkUrl, this.badgeCount, this.smallIcon, this.icon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here is the parcel format: createFromParcel reads action, id, icon,
        // badgeCount, smallIcon, title, message, navigation and deepLinkUrl in exactly this order,
        // so any change must be made in both places.
        parcel.writeString(this.action);
        parcel.writeString(this.id);
        parcel.writeInt(this.icon);
        parcel.writeInt(this.badgeCount);
        parcel.writeInt(this.smallIcon);
        parcel.writeString(this.title);
        parcel.writeString(this.message);
        parcel.writeString(this.navigation);
        parcel.writeString(this.deepLinkUrl);
    }

    public static final Parcelable.Creator<PushMessage> CREATOR =
            new Parcelable.Creator<PushMessage>() {
                @Override
                public PushMessage createFromParcel(Parcel source) {
                    // The first string written is the action, so it goes through the constructor.
                    PushMessage push = new PushMessage(source.readString());
                    push.id = source.readString();
                    push.icon = source.readInt();
                    push.badgeCount = source.readInt();
                    push.smallIcon = source.readInt();
                    push.title = source.readString();
                    push.message = source.readString();
                    push.navigation = source.readString();
                    push.deepLinkUrl = source.readString();
                    return push;
                }

                @Override
                public PushMessage[] newArray(int size) {
                    return new PushMessage[size];
                }
            };

    /**
     * Action strings compared against the deep link host in parsePush; only SHOW_CHAT is public.
     */
    public static class Type {
        public static final String SHOW_CHAT = "showChat";
        static final String SHOW_STORE = "showStore";
        static final String SHOW_LEADERBOARDS = "showLeaderboards";
        static final String SHOW_TROPHIES = "showTrophies";
        static final String SHOW_INVITE_FRIENDS = "showInviteFriend";
        static final String SHOW_MATCH = "matchSelect";
        static final String GET_PROMO = "redeemPromoCode";
        static final String NEWS = "showNews";
    }

    /**
     * Screen names stored in navigation, one for each matched Type action.
     */
    public static class Navigation {
        public static final String CHAT = "chat";
        public static final String STORE = "store";
        public static final String LEADERBOARD = "leaderboard";
        public static final String TROPHY = "trophies";
        public static final String INVITE = "invite";
        public static final String TOURNAMENT = "tournament";
        public static final String PROMO = "promo";
        public static final String NEWS = "news";
    }
}
