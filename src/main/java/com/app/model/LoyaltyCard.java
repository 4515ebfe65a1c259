/*
 * Holds one loyalty card or program as strings, flags and four StyleSettings lists. The lists are
 * filled by parse methods that pair two comma-separated strings. Count-like fields such as
 * stampNumber, rewardNumber and stamps stay strings, so callers convert them. Defaults are set at
 * declaration, so a partly filled card still reports program type plus, stamp type other, stamp
 * number 10 and reward number 1.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @class   Loyalty data
 *
 */
public class LoyaltyCard implements Serializable {

    /**
     * These defaults last until a setter overrides them. ApiResponse.getCards overwrites every
     * field it reads, but it leaves rewardName, rewardKind, redeemable and redeemed at their
     * defaults.
     */
    private String cardId = "0";
    private String imageUrl = "";
    private String header = "";
    private String description = "";
    private String programType = "plus";
    private String stampType = "other";
    private String stampNumber = "10";
    private String rewardName = "Gift";
    private String rewardKind = "Gift";
    private String rewardType = "";
    private String rewardNumber = "1";
    private String validFrom= "";
    private String validTo= "";
    private String disclaimer= "";
    private String customerCardId = "";
    /**
     * Empty by default; getStamps reports that empty value as "0".
     */
    private String stamps = "";
    private boolean redeemable;
    private boolean redeemed;
    private String recordId = "";
    private String customerCardRedeemed = "";
    private String customerCardCode = "";
    private String benefitDate = "";
    private String benefitType = "";

    private int stampsEarned = 0;
    /**
     * Backs getCardNote and setCardNote, whose names differ from this field's name.
     */
    private String stamps2 = "";
    private String programNote = "";
    private boolean expired = false;

    /**
     * The four item lists start empty, and each parse method swaps in a new list instead of
     * appending, so they are never null. Because the class is Serializable, writing a card also
     * writes these lists and their StyleSettings elements, so StyleSettings must be Serializable
     * too.
     */
    private ArrayList<StyleSettings> stampItems = new ArrayList<>();
    private ArrayList<StyleSettings> rewardItems = new ArrayList<>();
    private ArrayList<StyleSettings> bonusItems = new ArrayList<>();
    private String id = "";
    private String redeemCode = "";
    private String rewardValue = "";
    private boolean selected;
    private int activeCustomers;
    private String itemType = "";
    private String rewardEntry = "";
    private String stampEntry = "";
    private boolean visible;
    private ArrayList<StyleSettings> extraItems = new ArrayList<>();

    public String getCardNote() {
        return stamps2;
    }

    public void setCardNote(String cardNote) {
        this.stamps2 = cardNote;
    }

    public String getProgramNote() {
        return programNote;
    }

    public void setProgramNote(String programNote) {
        this.programNote = programNote;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getRewardKind() {
        return rewardKind;
    }

    public void setRewardKind(String rewardKind) {
        this.rewardKind = rewardKind;
    }

    public ArrayList<StyleSettings> getRewardItems() {
        return rewardItems;
    }

    /**
     * Pairs the two lists by position after trimming. For example, alphas "3, 5" with names "Free,
     * Half" gives the items (3, Free) and (5, Half). A non-integer alpha, or fewer names than
     * alphas, throws mid-loop, and the items built before the throw are kept. Extra names are
     * ignored, and an empty alphas yields an empty list. A null alphas throws before the try.
     */
    public void parseRewardItems(String alphas, String names) {
        ArrayList<StyleSettings> list = new ArrayList<>();
        if (!alphas.isEmpty()) {
            try {
                String[] lets = alphas.split(",");
                String[] nums = names.split(",");
                int let = 0;
                for (String s : lets) {
                    StyleSettings model = new StyleSettings();
                    model.setAlpha(Integer.parseInt(s.trim()));
                    model.setName(nums[let++].trim());
                    list.add(model);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Assigned after the try, so even a failed parse replaces the earlier items.
        rewardItems = list;
    }

    public String getBenefitType() {
        return benefitType;
    }

    public void setBenefitType(String benefitType) {
        this.benefitType = benefitType;
    }

    public ArrayList<StyleSettings> getStampItems() {
        return stampItems;
    }

    /**
     * Same pairing and failure rules as parseRewardItems, written to stampItems.
     */
    public void parseStampItems(String alphas, String names) {
        ArrayList<StyleSettings> list = new ArrayList<>();
        if (!alphas.isEmpty()) {
            try {
                String[] lets = alphas.split(",");
                String[] nums = names.split(",");
                int let = 0;
                for (String s : lets) {
                    StyleSettings model = new StyleSettings();
                    model.setAlpha(Integer.parseInt(s.trim()));
                    model.setName(nums[let++].trim());
                    list.add(model);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        stampItems = list;
    }

    public ArrayList<StyleSettings> getBonusItems() {
        return bonusItems;
    }

    /**
     * Same pairing and failure rules as parseRewardItems, written to bonusItems.
     */
    public void parseBonusItems(String alphas, String names) {
        ArrayList<StyleSettings> list = new ArrayList<>();
        if (!alphas.isEmpty()) {
            try {
                String[] lets = alphas.split(",");
                String[] nums = names.split(",");
                int let = 0;
                for (String s : lets) {
                    StyleSettings model = new StyleSettings();
                    model.setAlpha(Integer.parseInt(s.trim()));
                    model.setName(nums[let++].trim());
                    list.add(model);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        bonusItems = list;
    }

    public ArrayList<StyleSettings> getExtraItems() {
        return extraItems;
    }

    /**
     * Same pairing and failure rules as parseRewardItems, written to extraItems.
     */
    public void parseExtraItems(String alphas, String names) {
        ArrayList<StyleSettings> list = new ArrayList<>();
        if (!alphas.isEmpty()) {
            try {
                String[] lets = alphas.split(",");
                String[] nums = names.split(",");
                int let = 0;
                for (String s : lets) {
                    StyleSettings model = new StyleSettings();
                    model.setAlpha(Integer.parseInt(s.trim()));
                    model.setName(nums[let++].trim());
                    list.add(model);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        extraItems = list;
    }

    public String getRewardName() {
        return rewardName;
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public int getStampsEarned() {
        return stampsEarned;
    }

    public void setStampsEarned(int stampsEarned) {
        this.stampsEarned = stampsEarned;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProgramType() {
        return programType;
    }

    public void setProgramType(String programType) {
        this.programType = programType;
    }

    public String getStampType() {
        return stampType;
    }

    public void setStampType(String stampType) {
        this.stampType = stampType;
    }

    public String getStampNumber() {
        return stampNumber;
    }

    public void setStampNumber(String stampNumber) {
        this.stampNumber = stampNumber;
    }

    public String getRewardType() {
        return rewardType;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public String getRewardNumber() {
        return rewardNumber;
    }

    public void setRewardNumber(String rewardNumber) {
        this.rewardNumber = rewardNumber;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getCustomerCardId() {
        return customerCardId;
    }

    public void setCustomerCardId(String customerCardId) {
        this.customerCardId = customerCardId;
    }

    /**
     * An empty count reads as "0", and any other text, numeric or not, is returned unchanged. If
     * setStamps was given null, this call throws NullPointerException.
     */
    public String getStamps() {
        return stamps.equals("") ? "0" : stamps;
    }

    public void setStamps(String stamps) {
        this.stamps = stamps;
    }

    public boolean isRedeemable() {
        return redeemable;
    }

    public void setRedeemable(boolean redeemable) {
        this.redeemable = redeemable;
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    public String getBenefitDate() {
        return benefitDate;
    }

    public void setBenefitDate(String benefitDate) {
        this.benefitDate = benefitDate;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getCustomerCardRedeemed() {
        return customerCardRedeemed;
    }

    public void setCustomerCardRedeemed(String customerCardRedeemed) {
        this.customerCardRedeemed = customerCardRedeemed;
    }

    public String getCustomerCardCode() {
        return customerCardCode;
    }

    public void setCustomerCardCode(String customerCardCode) {
        this.customerCardCode = customerCardCode;
    }

    /**
     * id, redeemCode and rewardValue have no setters in this class. They hold their empty defaults
     * unless a deserialized card restores other values.
     */
    public String getId() {
        return id;
    }

    public String getRedeemCode() {
        return redeemCode;
    }

    public String getRewardValue() {
        return rewardValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setActiveCustomers(int activeCustomers) {
        this.activeCustomers = activeCustomers;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setRewardEntry(String rewardEntry) {
        this.rewardEntry = rewardEntry;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStampEntry(String stampEntry) {
        this.stampEntry = stampEntry;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
