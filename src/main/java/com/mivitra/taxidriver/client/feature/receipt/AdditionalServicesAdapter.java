/*
 * Shows additional service fees as checkbox rows and keeps the user's toggles in a position-keyed
 * sparse array, apart from the models, until a total or a list is asked for. getView draws each
 * row from the model, but a pending toggle for that position overrides the model's active flag.
 * getSumFee and getListService both copy every pending toggle into its model first, then either
 * add up the active fees or return the models. Fee text uses whatever currency code setCurrencyISO
 * last stored when the row is drawn.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.book.AddiServicesModel;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

class AdditionalServicesAdapter extends ArrayAdapter<AddiServicesModel> {

    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context mContext;

    /**
     * Pending checkbox states by adapter position; a missing key means the row was never toggled,
     * so the model's own active flag applies. Keys are positions, so they only match their items
     * while the item list keeps its order and content.
     */
    private SparseArray<Boolean> mListItemSelected;
    private String currencyISO;

    AdditionalServicesAdapter(@NonNull Context context) {
        super(context, 0);
        mContext = context;
        mListItemSelected = new SparseArray<Boolean>();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View item = convertView;
        ViewHolder holder;

        // A new row has its child views looked up once and cached in the tag; a recycled row
        // reuses them from the tag.
        if (item == null) {
            holder = new ViewHolder();
            item = ((Activity) mContext).getLayoutInflater().inflate(R.layout.item_addl_fee_in_dialog, parent, false);

            holder.swCheck = item.findViewById(R.id.cbAction);
            holder.tvServiceName = item.findViewById(R.id.tvServiceName);
            holder.tvServiceFee = item.findViewById(R.id.tvServiceFee);

            item.setTag(holder);
        } else {
            holder = (ViewHolder) item.getTag();
        }

        AddiServicesModel feeObject = getItem(position);

        if (feeObject != null) {
            holder.tvServiceName.setText(feeObject.getName());
            holder.tvServiceFee.setText(NumberUtils.roundNumber(currencyISO, feeObject.getFee()));
            // Exact string match: a "Compulsory" service's box cannot be toggled by tapping, and
            // getType must return non-null here.
            holder.swCheck.setClickable(!feeObject.getType().equals("Compulsory"));
            // The detach must come before setChecked. Otherwise a recycled row's old listener
            // would record this model's state under its previous position. A pending toggle of
            // this position is shown in place of the model's state.
            holder.swCheck.setOnCheckedChangeListener(null);
            // Example: model active, user unchecked position 2, so put(2, false); on redraw get(2,
            // true) returns false and the box stays unchecked.
            holder.swCheck.setChecked(mListItemSelected.get(position, feeObject.isActive()));
            holder.swCheck.setOnCheckedChangeListener((buttonView, isChecked) ->
                    mListItemSelected.put(position, isChecked));
        }

        return item;
    }

    /**
     * Changes the models as a side effect, since every pending toggle is written back before
     * summing. Example: fees 5.0 (active) and 3.0 (inactive, toggled on) give 8.0, and the second
     * model becomes active.
     */
    double getSumFee() {
        int count = getCount();
        double sumFee = 0.0;

        for (int i = 0; i < count; i++) {
            AddiServicesModel model = getItem(i);
            Boolean modified = mListItemSelected.get(i);

            assert model != null;

            if (modified != null) {
                model.setActive(modified);
            }

            if (model.isActive()) {
                sumFee += model.getFee();
            }
        }

        return sumFee;
    }

    public void setCurrencyISO(String currencyISO) {
        this.currencyISO = currencyISO;
    }

    /**
     * Returns every non-null model, selected or not, with toggles applied; callers must read
     * isActive to tell the selected ones apart. Null items are skipped here.
     */
    List<AddiServicesModel> getListService() {
        List<AddiServicesModel> services = new ArrayList<>();
        int count = getCount();

        for (int i = 0; i < count; i++) {
            AddiServicesModel model = getItem(i);
            Boolean modified = mListItemSelected.get(i);

            if (model != null) {
                if (modified != null) {
                    model.setActive(modified);
                }
                services.add(model);
            }
        }

        return services;
    }

    /**
     * Caches the row's child views so getView skips findViewById on recycled rows.
     */
    private final class ViewHolder {
        CheckBox swCheck;
        TextView tvServiceName, tvServiceFee;
    }
}
