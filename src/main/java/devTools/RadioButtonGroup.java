/*
 * Makes radio buttons, even in separate layouts, act as one single-choice group: a click on a
 * button or its container unchecks every bound button and checks one. bind tints each button,
 * checks it in advance when its tag matches tagKey and selectedValue, and wires both listeners.
 * Set tagKey and selectedValue before calling bind, because they are read only there.
 */
package devTools;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.app.model.MediaItem;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.List;

public class RadioButtonGroup {
    List<RadioButton> buttons = new ArrayList<>();

    public String label = "";
    public String tagKey;
    public String selectedValue;

    public RadioButtonGroup(){

    }

    public void bind(RadioButton button){

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            button.setButtonTintList(ColorStateList.valueOf(Color.parseColor(AppUtils.getSetting("appManagerColor"))));
        }

        // The tag must be a list with a key first and a MediaItem second; the button is checked
        // when the key matches tagKey and the item's media URL equals selectedValue.
        ArrayList<Object> tag = (ArrayList<Object>) button.getTag();
        if (tag.get(0).toString().equals(tagKey)) {
            MediaItem mediaItem = (MediaItem) tag.get(1);
            if (mediaItem.getMediaUrl().equals(selectedValue)) {
                button.setChecked(true);
            }
        }

        buttons.add(button);
        button.setOnClickListener(buttonListener);

        // The button's parent must be a LinearLayout, or the cast throws.
        LinearLayout radioContainer = (LinearLayout) button.getParent();
        radioContainer.setOnClickListener(containerListener);
    }

    /**
     * Returns the first checked button in bind order, or null when none is checked.
     */
    public RadioButton getChecked(){
        for(RadioButton rb : buttons){
            if (rb.isChecked()) return rb;
        }
        return null;
    }

    public void clearChecks(){
        for(RadioButton rb : buttons) rb.setChecked(false);
    }


    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for(RadioButton rb : buttons){
                rb.setChecked(false);
            }
            RadioButton selectedFilter = (RadioButton)view;

            selectedFilter.setChecked(true);
        }
    };

    View.OnClickListener containerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for(RadioButton rb : buttons){
                rb.setChecked(false);
            }
            // The clicked container must hold a child with id radioFilter, which becomes the
            // checked button.
            RadioButton selectedFilter = (RadioButton) view.findViewById(R.id.radioFilter);
            selectedFilter.setChecked(true);
        }
    };
}
