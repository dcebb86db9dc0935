/*
 * Lists quiz categories, each with an on/off switch, and keeps the choices as a key-to-boolean map
 * serialized with Gson under the categories preference. The constructor loads the keys for the
 * stored language and then creates, extends or resets the saved map. Binding shows localized
 * labels and icons, and the map is written back after each accepted toggle. selectedCount tracks
 * how many categories are switched off, and once 5 are off any further switch-off is refused with
 * a Snackbar.
 */
package app.quiz.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Locale;

import app.game.PreferenceHelper;

import com.google.gson.Gson;

import qualatix.com.quiz360.R;
import qualatix.com.quiz360.utils.Utils;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {


    String[] categoryLabels;
    /**
     * Keys come in Hebrew when the lang preference is he and in English otherwise. They name both
     * the map entries and the icon drawables. Labels are matched to them by index.
     */
    String[] categoryKeys;
    Context context;
    PreferenceHelper preferenceStore;
    Gson jsonHelper;
    /**
     * True means the category is enabled.
     */
    HashMap<String, Boolean> selectionMap;
    /**
     * Counts categories switched off, not on; at most 5 may be off.
     */
    int selectedCount = 0;

    /**
     * The keys are loaded before the map is built because every branch below walks categoryKeys.
     */
    public CategoryAdapter(Context c) {
        context = c;
        preferenceStore = new PreferenceHelper(context);
        jsonHelper = new Gson();
        String map = preferenceStore.getString("categories");
        loadCategories();
        if(map.isEmpty()) {  //first time
            selectionMap = new HashMap<>();
            for (int i=0;i<categoryKeys.length;i++)
                 selectionMap.put(categoryKeys[i], true);
        }
        else{
            // Gson reads JSON booleans in this raw HashMap as Boolean values, which the null and
            // unboxing checks below depend on.
            selectionMap = jsonHelper.fromJson(map,HashMap.class);
            if(categoryKeys.length>selectionMap.size()){ //if new categories were added

                // New keys are assumed to be appended at the end: with 10 stored entries and 12
                // keys, only keys[10] and keys[11] are added, both enabled.
                for(int i=selectionMap.size();i<categoryKeys.length;i++){
                    selectionMap.put(categoryKeys[i],true);
                }
            }
            for (int i=0;i<categoryKeys.length;i++){
                if(selectionMap.get(categoryKeys[i])==null){ //stored keys don't match the current categories
                    // Any key without an entry throws away the whole saved map, enables everything
                    // and sets the count back to 0. This reset is saved only on the next accepted
                    // toggle.
                    selectionMap=new HashMap<>();
                    for (int j=0;j<categoryKeys.length;j++)
                        selectionMap.put(categoryKeys[j], true);
                    selectedCount=0;
                    break;
                }
                else if(!selectionMap.get(categoryKeys[i]))
                    selectedCount++;
            }
        }
    }

    private void loadCategories() {
        // The value is compared with equals. Only he picks the Hebrew keys, and any other value
        // falls back to English.
        if (preferenceStore.getString("lang").equals("he")) {
            categoryKeys = Utils.getStringArrayForLocale(new Locale("he"), R.array.categories, context);
        } else {
            categoryKeys = Utils.getStringArrayForLocale(new Locale("en"), R.array.categories, context);
        }
        categoryLabels = context.getResources().getStringArray(R.array.categories_display);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.category_item, viewGroup, false);
        return new CategoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder viewHolder, int position) {
        viewHolder.categoryText.setText(categoryLabels[position]);
        // The icon drawable is named after the lower-cased key plus _icon. An unknown name gives
        // 0, which sets no left drawable.
        int resource = context.getResources().getIdentifier(categoryKeys[position].toLowerCase() + "_icon", "drawable", context.getPackageName());


        viewHolder.categoryText.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
        viewHolder.categoryText.setCompoundDrawablePadding(Utils.dpToPx(context, 10));

        // The old listener is detached before setChecked, so restoring a recycled switch's state
        // does not fire a toggle and change the count or the saved map.
        viewHolder.categorySwitch.setOnCheckedChangeListener(null);
        // After the constructor every key has an entry, so this lookup does not return null.
        viewHolder.categorySwitch.setChecked(selectionMap.get(categoryKeys[position]));


        viewHolder.categorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning a category on frees one off-slot, and the map is saved at once.
                if (isChecked) {
                    selectedCount--;
                    selectionMap.put(categoryKeys[position], isChecked);
                    Log.i("quiz360", selectionMap.toString());
                    preferenceStore.putString("categories", jsonHelper.toJson(selectionMap));

                } else {

                    // A switch-off is accepted while fewer than 5 are off: with 4 off it goes
                    // through and the count becomes 5. At 5 the switch is set back on with the
                    // listener removed, so the revert does not run the on branch and lower the
                    // count. The listener is then re-attached and a Snackbar is shown.
                    if (selectedCount < 5) {
                        selectedCount++;
                        selectionMap.put(categoryKeys[position], isChecked);
                        Log.i("quiz360", selectionMap.toString());
                        preferenceStore.putString("categories", jsonHelper.toJson(selectionMap));
                    } else {
                        compoundButton.setOnCheckedChangeListener(null);
                        compoundButton.setChecked(true);
                        compoundButton.setOnCheckedChangeListener(this);
                        // The context must be an Activity for the root content view lookup.
                        Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content), R.string.categories_limit, Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(context.getResources().getColor(R.color.bg_blue));
                        snackbar.show();
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return categoryKeys.length;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView categoryText;
        Switch categorySwitch;


        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            categoryText = (TextView) itemView.findViewById(R.id.categoryText);
            categorySwitch = (Switch) itemView.findViewById(R.id.categorySwitch);


        }
    }
}
