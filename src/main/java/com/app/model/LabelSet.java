/*
 * Holds display texts: a confirmation message, a loading message, a hint, and edit, save, reset,
 * delete and search labels. Values are set one by one and read back through the getters. clear
 * returns the whole set to its starting state, so one instance can be reused.
 */
package com.app.model;

public class LabelSet {

    private String confirmMessage = "";
    private String editLabel = "";
    private String loadingMessage = "";
    private String resetLabel = "";
    private String saveLabel = "";
    private String deleteLabel = "";
    private String hint = "";
    private String searchLabel = "";

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public String getEditLabel() {
        return editLabel;
    }

    public void setEditLabel(String editLabel) {
        this.editLabel = editLabel;
    }

    public String getLoadingMessage() {
        return loadingMessage;
    }

    public void setResetLabel(String resetLabel) {
        this.resetLabel = resetLabel;
    }

    public void setSaveLabel(String saveLabel) {
        this.saveLabel = saveLabel;
    }

    public void setSearchLabel(String searchLabel) {
        this.searchLabel = searchLabel;
    }

    /**
     * Sets all eight fields back to "", the same values a new instance starts with, so text from
     * an earlier use cannot show through.
     */
    public void clear() {
        confirmMessage = "";
        editLabel = "";
        loadingMessage = "";
        resetLabel = "";
        saveLabel = "";
        deleteLabel = "";
        hint = "";
        searchLabel = "";
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    public void setDeleteLabel(String deleteLabel) {
        this.deleteLabel = deleteLabel;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
    }

    public String getResetLabel() {
        return resetLabel;
    }
}
