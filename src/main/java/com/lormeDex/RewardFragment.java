/*
 * Edits one loyalty card passed in as "reward_data". It has two save buttons, and each sends its
 * own request through RewardsManager. Both requests carry the business id and the card id, plus
 * the type and number for stamps or for rewards. Replies come back to onResult with a task id that
 * says which number was saved. On success the card object is updated and MyApp.dataChanged is set,
 * so the lists reload their data.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.model.LoyaltyCard;
import com.biz.RewardsManager;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One loyalty card ("reward_data"): the number of stamps that fill it and the number of rewards a
 * full card gives, each saved with its own button.
 */
public class RewardFragment extends BaseFragment implements RewardsManager.ResultCallback {

    /**
     * Compared with the task id onResult receives, to know which field's text to copy into the
     * card.
     */
    static final int SAVE_STAMPS = 4;
    static final int SAVE_REWARDS = 5;

    LoyaltyCard card;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_reward_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // The card is read from the arguments before the fields are filled from it.
        card = (LoyaltyCard) getArguments().getSerializable("reward_data");
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getArguments().getString("title"));

        ((EditText) rootView.findViewById(R.id.stampNumber)).setText(card.getStampNumber());
        ((EditText) rootView.findViewById(R.id.rewardNumber)).setText(card.getRewardNumber());
        rootView.findViewById(R.id.btnSaveStamps).setOnClickListener(this);
        rootView.findViewById(R.id.btnSaveRewards).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        try {
            // Both requests start from the same base of bizid and card_id. Only the clicked
            // button's branch adds its own pair and sends.
            JSONObject data = new JSONObject();
            data.put("bizid", ((MyApp) getActivity()).appSettings.getBizId());
            data.put("card_id", card.getCardId());
            if (view.getId() == R.id.btnSaveStamps) {
                data.put("stamp_type", card.getStampType());
                // The text is sent as typed, with no check for empty or non-numeric input.
                data.put("stamp_number", ((EditText) rootView.findViewById(R.id.stampNumber)).getText().toString());
                new RewardsManager(getActivity(), this).saveLoyaltyStamps(data);
            }
            if (view.getId() == R.id.btnSaveRewards) {
                data.put("reward_type", card.getRewardType());
                data.put("reward_number", ((EditText) rootView.findViewById(R.id.rewardNumber)).getText().toString());
                new RewardsManager(getActivity(), this).saveLoyaltyRewards(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(int taskId, Object result) {
        // A reply that arrives after the fragment has left its activity is dropped.
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            // The card takes the field's text as it is when the reply arrives, not the exact text
            // that was sent.
            if (new JSONObject(result.toString()).getString("code").equals("1")) {
                if (taskId == SAVE_STAMPS) {
                    card.setStampNumber(((EditText) rootView.findViewById(R.id.stampNumber)).getText().toString());
                }
                if (taskId == SAVE_REWARDS) {
                    card.setRewardNumber(((EditText) rootView.findViewById(R.id.rewardNumber)).getText().toString());
                }
                ((MyApp) getActivity()).dataChanged = true;
                AppUtils.showSnackbar(rootView, getString(R.string.forms_saved));
                // Returning here keeps the error message below for the failure cases only.
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the reply code is not "1" or the reply is not valid JSON. In both cases the
        // card stays unchanged.
        AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
