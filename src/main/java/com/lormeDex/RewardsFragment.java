package com.lormeDex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.model.LoyaltyCard;
import com.biz.RewardsManager;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loyalty cards of the business: a tap opens the card's stamps and reward, a long tap hides,
 * shows or deletes the card.
 */
public class RewardsFragment extends BaseFragment implements RewardsManager.ResultCallback {

    /**
     * Task ids checked in onResult. A confirmed hide or delete both lead to a fresh load.
     */
    static final int LOAD_REWARDS = 1;
    static final int HIDE_REWARD = 2;
    static final int DELETE_REWARD = 3;

    ArrayList<LoyaltyCard> cards = new ArrayList<>();
    ListView rewardList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_rewards_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getString(R.string.admin_rewards));

        rewardList = (ListView) rootView.findViewById(R.id.rewardList);
        rewardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The whole card goes to RewardFragment under "reward_data", with its header as
                // the title.
                bundle.putString("title", cards.get(position).getHeader());
                bundle.putSerializable("reward_data", cards.get(position));
                ((MyApp) getActivity()).openFragment("RewardFragment", true, bundle);
            }
        });
        rewardList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(cards.get(position));
                // Returning true consumes the long tap, so the plain item click does not also open
                // the card.
                return true;
            }
        });

        loadRewards();
        return rootView;
    }

    /**
     * Every load shows the progress dialog, and onResult closes it.
     */
    private void loadRewards() {
        ((MyApp) getActivity()).showProgressDialog("");
        new RewardsManager(getActivity(), this).loadRewards();
    }

    private void showActions(final LoyaltyCard card) {
        // The first action's label follows the card's visibility. The dialog handler treats index
        // 0 as this toggle and any other index as delete, so the order of this array matters.
        String[] actions = {getString(card.isVisible() ? R.string.admin_hide : R.string.admin_show), getString(R.string.admin_delete)};
        new AlertDialog.Builder(getActivity()).setTitle(card.getHeader()).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RewardsManager manager = new RewardsManager(getActivity(), RewardsFragment.this);
                if (which == 0) {
                    // The new visibility is sent: "0" hides a visible card and "1" shows a hidden
                    // one.
                    manager.hideReward(card.getCardId(), card.isVisible() ? "0" : "1");
                } else {
                    manager.deleteReward(card.getCardId());
                }
            }
        }).show();
    }

    @Override
    public void onResult(int taskId, Object result) {
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            if (taskId == LOAD_REWARDS) {
                // The cards are replaced wholesale. The headers are built in the same order, so a
                // row's position is the card's index.
                cards = RewardsManager.parseCardList(new JSONArray(result.toString()));
                ArrayList<String> headers = new ArrayList<>();
                for (LoyaltyCard card : cards) {
                    // A hidden card shows its header followed by the admin_hidden text in
                    // parentheses.
                    headers.add(card.isVisible() ? card.getHeader() : String.format("%s (%s)", card.getHeader(), getString(R.string.admin_hidden)));
                }
                rewardList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, headers));
            }
            // The list reloads only on code "1". A hide or delete the server does not confirm
            // leaves the list as it was.
            if ((taskId == HIDE_REWARD || taskId == DELETE_REWARD) && new JSONObject(result.toString()).getString("code").equals("1")) {
                loadRewards();
            }
        } catch (JSONException e) {
            AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
