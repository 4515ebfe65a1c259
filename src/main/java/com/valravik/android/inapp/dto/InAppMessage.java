/*
 * Holds one in-app message: its text, the template id and content that shape how it is drawn, and
 * its metadata.
 */
package com.valravik.android.inapp.dto;

import java.io.Serializable;

public class InAppMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String body;
    /**
     * Template id, e.g. "p_temp_0"
     */
    public String template;
    public MessageTemplate content;
    public Metadata metadata;
}
