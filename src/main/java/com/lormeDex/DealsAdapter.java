package com.lormeDex;

import com.app.model.Merchant;

import java.util.ArrayList;

/**
 * The class screen ("ClassFragment") as the participants screen of one of its dates sees it: the
 * participants changed there are handed back through it.
 */
public interface DealsAdapter {
    void refresh();

    /**
     * Gets every customer as saved; ClassEditFragment keeps only the active ones.
     */
    void setItems(ArrayList<Merchant> customers);
}
