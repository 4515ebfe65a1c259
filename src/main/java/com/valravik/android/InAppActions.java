package com.valravik.android;

/**
 * What the user did with an in-app message.
 */
public class InAppActions {

    public static class ActionEvent {
        public String messageId;
        public String campaignId;
        public int buttonIndex;
        public String title;
        public String url;
        public boolean success;
    }
}
