/*
 * Shows one customer's header details and reward cards, and lets the admin add a stamp to a card.
 * onCreate reads the Merchant from "customer_data". showCustomer fills the header, links to the
 * full customer screen and calls getCustomerDetails. An ApiResponse under REQUEST_REWARD_CARDS in
 * onResult is stored and bound by showRewardCards. Tapping a card stores it and its position and
 * opens a confirmation popup whose OK button calls punchLoyalty. The REQUEST_PUNCH reply then
 * updates or removes that stored card.
 */
package com.lormeDex;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.RewardAdapter;
import com.biz.CustomerApi;
import com.app.model.ApiResponse;
import com.app.model.LoyaltyCard;
import com.app.model.Merchant;
import com.paptap.pt390037.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;

public class CustomerLoyaltyFragment extends BaseFragment implements View.OnClickListener,
        CustomerApi.Callback{

    Merchant customer;
    /**
     * Set from rewardRepo in showRewardCards and later edited in place by punch replies, with the
     * adapter notified each time.
     */
    private ArrayList<LoyaltyCard> rewards;
    RewardAdapter rewardAdapter = null;
    ApiResponse rewardRepo;
    private LinearLayout cardLayout;
    /**
     * Set together with selectedPosition and cardLayout on each card tap, so a punch reply applies
     * to the card tapped last.
     */
    private LoyaltyCard selectedReward;
    private int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle =  this.getArguments();
        customer = (Merchant) bundle.getSerializable("customer_data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.admin_preview_cust_loyalty_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        showCustomer();

        return rootView;
    }

    private void showCustomer(){
        // Removes backslash escapes before quotes: a stored it\'s becomes it's, and \" becomes a
        // plain double quote.
        String name = customer.getPhone().trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\"");
        ((TextView) rootView.findViewById(R.id.txtName)).setText(name);

        TextView txtEmail = (TextView) rootView.findViewById(R.id.txtEmail);
        // When the value is empty, the email view keeps its laid-out text.
        if(!AppUtils.isNullOrEmpty(customer.getFax())) {
            String email = customer.getFax().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            txtEmail.setText(email);
        }
        ImageView image = (ImageView) rootView.findViewById(R.id.imgButton);
        // The picture URL is built from the paptapUrl setting, the email value and the trimmed
        // town value. Any exception here, such as a null value, is only logged and skips the
        // picture.
        try{
            String  appUrl = AppUtils.getSetting("paptapUrl", getActivity());
            String urlStr = AppUtils.resolveImageUrl(String.format("%s/cust_pic/%s/%s", appUrl, customer.getEmail(), customer.getTown().trim()), customer.getTown().trim());
            imageLoader.loadImageWithPlaceholder(urlStr, getActivity(), image, String.format("customers/%s", customer.getEmail()), 30, 30, R.drawable.avatar);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        ((TextView) rootView.findViewById(R.id.txtMore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("customer_data", customer);
                ((MyApp) getActivity()).openFragment("CustomerFragment", true, bundle);
            }
        });

        CustomerApi customerApi = new CustomerApi(this);
        // The reply is delivered to this fragment's onResult.
        customerApi.getCustomerDetails(customer.getEmail(), customer.getDescription());
    }

    private void showRewardCards(){
        // rewardRepo must be set before this runs; onResult assigns it just before the call.
        rewards = rewardRepo.getCardList();
        // An empty list hides the RecyclerView and shows the no-cards view instead.
        if(rewards.size()>0){
            rewardAdapter = new RewardAdapter(getActivity(), rewards, R.layout.admin_preview_reward_element, new RewardAdapter.ItemClickListener() {
                @Override
                public void onItemClick(final LoyaltyCard card, LinearLayout cardLay, int position) {
                    cardLayout = cardLay;
                    selectedPosition = position;
                    selectedReward = card;

                    ((MyApp) getActivity()).showPopup("", true);

                    final LinearLayout popupLayout = (LinearLayout) getActivity().findViewById(R.id.popupData);
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    // Inflated straight into the activity's popupData container, because the last
                    // argument is true.
                    LinearLayout popup = (LinearLayout) inflater.inflate(R.layout.admin_popup_punch, popupLayout, true);

                    LinearLayout cuponCut = (LinearLayout) popup.findViewById(R.id.cuponCut);
                    TextView label = (TextView) popup.findViewById(R.id.codeLabel);
                    label.setText(card.getHeader());

                    GradientDrawable drawable = (GradientDrawable) cuponCut.getBackground();
                    drawable.setStroke(3, ContextCompat.getColor(getContext(), R.color.white), 25, 25);
                    TextView mainHeader = (TextView) popup.findViewById(R.id.header);
                    // Shows the count after this punch over the total: a card at 4 of 10 stamps
                    // reads "5/10?". getStamps must hold an integer string, or parseInt throws.
                    mainHeader.setText(String.format("%s %s/%s?",getResources().getString(R.string.sure_to_punch),
                            Integer.parseInt(card.getStamps())+1, card.getStampNumber()));

                    ImageView submitBtn = (ImageView) getActivity().findViewById(R.id.btnOkPopUp);
                    submitBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without a network connection, only an error toast is shown and
                            // nothing is sent.
                            if (AppUtils.isNetworkAvailable(getContext())) {
                                ((MyApp) getActivity()).showProgressDialog("");
                                CustomerApi adminApi = new CustomerApi(CustomerLoyaltyFragment.this);
                                // Sends the account id, the card's two ids and the customer's code
                                // value; the reply comes back as REQUEST_PUNCH.
                                adminApi.punchLoyalty(((MyApp)getActivity()).appSettings.getAccountId(),
                                        card.getCustomerCardId(), card.getCardId(), customer.getCode());
                            } else {
                                AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet),"error");
                            }
                        }
                    });
                }
            },new RewardAdapter.ItemLongClickListener() {
                @Override
                public void onItemLongClick(LoyaltyCard card) {
                }
            });
            RecyclerView cardList = (RecyclerView)rootView.findViewById(R.id.listRewardCards);
            cardList.setLayoutManager(new LinearLayoutManager(getContext()));
            cardList.setAdapter(rewardAdapter);
        }else{
            rootView.findViewById(R.id.listRewardCards).setVisibility(View.GONE);
            rootView.findViewById(R.id.noRewardCards).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MyApp) getActivity()).setHeaderBackground(R.drawable.customer_actions_bg);
        ((MyApp) getActivity()).showAdminMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onResult(int requestCode, Object response) {
        ((MyApp)getActivity()).hideProgressDialog();
        if(requestCode==REQUEST_REWARD_CARDS){
            rewardRepo = (ApiResponse)response;
            showRewardCards();
        }

        if(requestCode == REQUEST_PUNCH){
            try {
                JSONObject result = new JSONObject(response.toString());
                // "0" is a failure whose message is shown. "2" means the card is full, and it
                // leaves the list. "3" adds a stamp and stores a new customer card id. Any other
                // value only adds the stamp.
                if(!result.getString("result").equals("0")) {
                    // Counted from the stored card: a card at 4 stamps becomes 5.
                    int stamps = Integer.parseInt(selectedReward.getStamps()) + 1;
                    if(result.getString("result").equals("2")){
                        // selectedPosition must still point at that card in rewards; removing it
                        // moves every later card up by one.
                        rewards.remove(selectedPosition);
                        rewardAdapter.notifyDataSetChanged();
                        AppUtils.showSnackbar(rootView, getResources().getString(R.string.fully_punched));
                    }else if(result.getString("result").equals("3")){
                        selectedReward.setStamps(String.valueOf(stamps));
                        rewards.get(selectedPosition).setStamps(String.valueOf(stamps));
                        // selectedReward is the same object the popup's OK button captured, so a
                        // second punch from that popup sends this new id.
                        selectedReward.setCustomerCardId(result.getString("message"));
                        rewards.get(selectedPosition).setCustomerCardId(result.getString("message"));
                        rewardAdapter.notifyDataSetChanged();
                        AppUtils.showSnackbar(rootView, getResources().getString(R.string.punched_successfully));
                    } else {
                        selectedReward.setStamps(String.valueOf(stamps));
                        rewards.get(selectedPosition).setStamps(String.valueOf(stamps));
                        rewardAdapter.notifyDataSetChanged();
                        AppUtils.showSnackbar(rootView, getResources().getString(R.string.punched_successfully));
                    }

                    ((MyApp)getActivity()).onSettingsSaved();

                }else{
                    // The server message is a string resource name; a name with no match gives 0
                    // and the message text is shown as it is.
                    int resId = getActivity().getResources().getIdentifier(result.getString("message"), "string", getActivity().getPackageName());
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), resId != 0 ? getResources().getString(resId) : result.getString("message"), "error", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
