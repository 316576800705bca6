/*
 * Builds a dialog that lists additional services through AdditionalServicesAdapter and returns the
 * user's choice to PendingReceiptFragment. OK passes the fee total and the updated model list to
 * addlDetailOK; Cancel calls addlDetailCancel. show keeps the created dialog so cancel can close
 * it later.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.book.AddiServicesModel;

import java.util.List;

class AdditionalServicesFeeDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    /**
     * Filled by ButterKnife.bind in the constructor, which has to run before the list gets its
     * adapter.
     */
    @BindView(R.id.lvAddiFees) ListView lvAddiFees;

    AdditionalServicesFeeDialog(PendingReceiptFragment fragment, List<AddiServicesModel> servicesList, List<AddiServicesModel> selectedList, String isoCode) {
        super(fragment.getActivity(), R.style.AppCompat_AlertDialog);

        Context mContext = fragment.getContext();
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_addl_services_fee, null, false);
        ButterKnife.bind(this, layout);
        setView(layout);

        AdditionalServicesAdapter adapter = new AdditionalServicesAdapter(mContext);

        // A previous selection wins over the full service list; with selectedList null the adapter
        // shows servicesList.
        if (selectedList != null) {
            adapter.addAll(selectedList);
        } else {
            adapter.addAll(servicesList);
        }

        adapter.setCurrencyISO(isoCode);
        lvAddiFees.setAdapter(adapter);

        // Arguments run left to right, so getSumFee writes the toggles before getListService; both
        // apply the same toggles, so the result does not depend on this order.
        setPositiveButton(R.string.ok, (dialog, which) -> fragment.addlDetailOK(adapter.getSumFee(), adapter.getListService()));
        setNegativeButton(R.string.cancel, (dialog, which) -> fragment.addlDetailCancel());
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }

    /**
     * Does nothing if show was never called or the dialog is already closed.
     */
    void cancel() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }
}
