/*
 * Lists the business's loyalty cards in a vertical RecyclerView. Online, get_loyalty returns a
 * JSON array: getJSON, under request code 1, parses each element, saves it through
 * LoyaltyRepository, adds it to cards and then calls showCards. Offline, the tbl_loyalty rows for
 * the business are read into the same list and shown at once. Tapping a card opens a Loyalty_Info
 * screen with the card attached, and a long press does nothing.
 */
package com.jaltaTix;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.model.AppState;
import com.app.model.LoyaltyCard;
import com.biz.LoyaltyRepository;
import com.meldeto.CardListAdapter;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The business's loyalty cards. Online they are fetched from get_loyalty and stored, offline the
 * stored ones are shown; tapping a card opens it (Loyalty_Info).
 */
public class LoyaltyCardListFragment extends BaseFragment {

    RecyclerView listView;
    /**
     * Both the online and the offline path fill this list, and showCards always displays its
     * current contents.
     */
    ArrayList<LoyaltyCard> cards = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.loyalty_card_list_fragment, container, false);
        activity = (Activity) rootView.getContext();
        databaseHelper = new DatabaseHelper(activity);
        listView = (RecyclerView) rootView.findViewById(R.id.cardList);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        // Clearing on every view creation keeps cards from being listed twice when the view is
        // rebuilt while the fragment instance is kept.
        cards.clear();
        readArguments();
        setHeaderText(modName);

        if (AppUtils.isNetworkAvailable(activity)) {
            ((BizActivity) activity).showProgress("");
            new HttpRequestTask(1, this, activity).execute(String.format("%s/api/get_loyalty.php?bizid=%s",
                    AppUtils.getSetting("paptapUrl", activity), AppState.Session.appSettings.getBizId()), AppState.Session.appSettings.getBizId());
        } else {
            // The business id is bound as a query argument. The cursor is read row by row until
            // exhausted and is closed before the cards are shown.
            Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM tbl_loyalty WHERE lo_biz_id = ?",
                    new String[]{AppState.Session.appSettings.getBizId()});
            while (cursor.moveToNext()) {
                cards.add(LoyaltyRepository.readLoyaltyCard(cursor));
            }
            cursor.close();
            showCards();
        }
        return rootView;
    }

    private void showCards() {
        // Each call builds a new adapter over the shared list instead of notifying an existing
        // one.
        listView.setAdapter(new CardListAdapter(activity, cards, new CardListAdapter.CardClickListener() {
            @Override
            public void onCardClick(LoyaltyCard card) {
                Bundle b = new Bundle();
                // bizId, bizNumMod and modId are passed on unchanged, so the opened screen keeps
                // the same module context.
                b.putString("biz_id", bizId);
                b.putString("biz_num_mod", bizNumMod);
                b.putString("modID", modId);
                b.putString("biz_mod_mod_name", card.getHeader());
                b.putString("ms_view_type", "Loyalty_Info");
                b.putString("fromMenu", "0");
                // The whole card travels as a Serializable, so the info screen needs no lookup of
                // its own.
                b.putSerializable("card_data", card);
                ((BizActivity) getActivity()).openScreen(b);
            }
        }, new CardListAdapter.CardLongClickListener() {
            @Override
            public void onCardLongClick(LoyaltyCard card) {
            }
        }));
    }

    @Override
    public void getJSON(int code, String json) {
        super.getJSON(code, json);
        if (code == 1 && getActivity() != null) {
            try {
                // The reply must be a top-level JSON array. If an element fails to parse, the
                // cards read and saved before it stay in the list.
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    LoyaltyCard card = LoyaltyRepository.parseLoyaltyCard(array.getJSONObject(i));
                    LoyaltyRepository.saveLoyaltyCard(card);
                    cards.add(card);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after a JSON error too, so a partial or empty list is still shown.
            showCards();
        }
    }
}
