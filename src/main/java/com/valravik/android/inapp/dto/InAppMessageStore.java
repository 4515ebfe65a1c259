package com.valravik.android.inapp.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The cached messages, newest first; written whole to the cache file.
 */
public class InAppMessageStore extends ArrayList<InAppMessage> {
    private static final long serialVersionUID = 1L;

    public InAppMessageStore(List<InAppMessage> messages) {
        super(messages);
    }
}
