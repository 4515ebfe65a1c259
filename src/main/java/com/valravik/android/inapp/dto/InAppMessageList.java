package com.valravik.android.inapp.dto;

import java.util.ArrayList;

/**
 * The metadata of the messages a fetch or load reports.
 */
public class InAppMessageList extends ArrayList<Metadata> {
    private static final long serialVersionUID = 1L;
}
