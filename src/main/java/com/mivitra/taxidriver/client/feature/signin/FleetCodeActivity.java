/*
 * Lets a driver enter or pick a fleet code, checks it with the server and, once it is accepted,
 * stores it and moves on to sign-in. onCreate prefills the code field from the device database and
 * raises the keyboard. The fleet dialog and the city dialog only write a code (and a label) into
 * the screen. The continue button then reads edtFleetCode as the sole input for the request. The
 * fleet dialog passes the tapped row to its select button through the selectedFleetId and
 * selectedFleetName fields. A successful check of an active fleet, or any request error, ends this
 * screen by starting SignInActivity and finishing.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.model.AvisFleetCode;
import com.mivitra.taxidriver.client.core.network.QUpWebServiceApi;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.Observables;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class FleetCodeActivity extends DriverActivity {

	@Inject
	ActionBar mActionBar;

	@BindView(R.id.edtFleetCode)
	EditText edtFleetCode;
	@BindView(R.id.llMain)
	LinearLayout llMain;
	@BindView(R.id.tvSelectFleet)
	TextView tvSelectFleet;
	@BindView(R.id.tvSelectCity)
	RelativeLayout tvSelectCity;
	@BindView(R.id.tvCitySelected)
	TextView tvCitySelected;

	boolean isAvisMultiFleet = false;
	/**
	 * Hold the id and display name of the row last tapped in the fleet dialog. They start empty
	 * and persist across openings of the dialog, so pressing select without tapping a row writes
	 * the earlier choice, or empty text, into the screen.
	 */
	String selectedFleetId = "";
 	String selectedFleetName = "";

	@Override
	protected int getLayoutResource() {
		return R.layout.fleet_code_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(getString(R.string.fleet_code));
		mActionBar.setDisplayHomeAsUpEnabled(false);
		DeviceDB deviceDB = DeviceDB.getInstance(this);
		// Prefills with element 1 of the array from getTestingInfo, then moves the cursor to the
		// end so typing appends to it.
		edtFleetCode.setText(deviceDB.getTestingInfo()[1]);
		edtFleetCode.setSelection(edtFleetCode.length());
		// The keyboard is raised for the code field as soon as the screen opens.
		showKeyboard(edtFleetCode);
	}

	@OnClick(R.id.tvSelectFleet) void onSelectFleetClick() {
		AlertDialog.Builder makeDialogBuilder = Messages.getBuilder(this);
		View mView = getLayoutInflater().inflate(R.layout.fleet_code_dialog, null, false);
		makeDialogBuilder.setView(mView);
		ListView listView = mView.findViewById(R.id.lvFleetCode);
		// The choices are rebuilt in code on every click: five entries, each pairing a display
		// name with the fleet id that is written into the code field.
		List<AvisFleetCode> fleetCodes = new ArrayList<>();
		AvisFleetCode fleet1 = new AvisFleetCode("Avis China", "avisbudget");
		AvisFleetCode fleet2 = new AvisFleetCode("Avis India", "avisindia");
		AvisFleetCode fleet3 = new AvisFleetCode("Avis Singapore", "avissingapore");
		AvisFleetCode fleet4 = new AvisFleetCode("Avis South Africa", "avissa");
		AvisFleetCode fleet5 = new AvisFleetCode("Avis Jordan", "avisjordan");
		fleetCodes.add(fleet1);
		fleetCodes.add(fleet2);
		fleetCodes.add(fleet3);
		fleetCodes.add(fleet4);
		fleetCodes.add(fleet5);
		FleetCodeAdapter codeAdapter = new FleetCodeAdapter(FleetCodeActivity.this, R.layout.item_spinner_cab, fleetCodes);
		listView.setAdapter(codeAdapter);
		// Walks the list rows, giving the tapped one a trailing check drawable and clearing it
		// from all others, then records the tapped entry for the select button.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			for(int y =0 ; y < fleetCodes.size() ; y++) {
				if(y == position){
					((TextView) listView.getChildAt(y)).setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.message_sent, 0);
				}else{
					((TextView) listView.getChildAt(y)).setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
				}
			}
			selectedFleetId = codeAdapter.getItem(position).getFleetId();
			selectedFleetName = codeAdapter.getItem(position).getShowName();
		});
		makeDialogBuilder.setNegativeButton(getString(R.string.close), (dialog, which) -> dialog.dismiss());
		// The name goes to the label as is, while the id is trimmed before it becomes the code to
		// submit.
		makeDialogBuilder.setPositiveButton(getString(R.string.select), (dialog, which) -> {
			tvSelectFleet.setText(selectedFleetName);
			edtFleetCode.setText(selectedFleetId.trim());
		});
		// Back and outside touches are both blocked, so this dialog closes only through one of its
		// two buttons.
		makeDialogBuilder.setCancelable(false);
		makeDialogBuilder.show();
	}

	@OnClick(R.id.tvSelectCity) void onSelectCityClick() {
		AlertDialog.Builder makeDialogBuilder = Messages.getBuilder(this);
		View mView = getLayoutInflater().inflate(R.layout.dialog_select_city, null, false);
		makeDialogBuilder.setView(mView);
		NumberPicker np = mView.findViewById(R.id.np);
		String[] values = {"Edmonton", "Calgary"};
		// The picker range is 0 to values.length - 1, here 0..1, and it shows the city names in
		// place of the numbers. The chosen index selects both the label and the code.
		np.setMaxValue(values.length - 1);
		np.setMinValue(0);
		np.setDisplayedValues(values);
		makeDialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		makeDialogBuilder.setPositiveButton(getString(R.string.set), (dialog, which) -> {
			tvCitySelected.setText(values[np.getValue()]);
			// Index 0 writes the first city's code and index 1 the second's. With two values no
			// other index can occur, so the field is always overwritten.
			if(np.getValue() == 0){
				edtFleetCode.setText("tappcar");
			}else if (np.getValue() == 1){
				edtFleetCode.setText("tappcar-calgary");
			}
		});
		android.support.v7.app.AlertDialog dialog = makeDialogBuilder.create();
		// Only outside touches are blocked here. Back still cancels, unlike the fleet dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@OnClick(R.id.btnContinueFleet) void OnContinueClick() {
		// An empty field stops at a toast, and no request is sent.
		if(TextUtils.isEmpty(edtFleetCode.getText().toString())) {
			Messages.showToast(this, R.string.input_fleet_code_error, false);
		} else {
			Messages.showProgress(this);
			hideKeyboard(edtFleetCode);
            HashMap<String, Object> params = new HashMap<>();
            // The request carries a single key, fleetId, holding the field text untrimmed.
            params.put("fleetId", edtFleetCode.getText().toString());
			QUpRestAdapter.<QUpWebServiceApi>createApi(this, QUpWebServiceApi.class)
					.checkFleetCode(params)
					.compose(Observables.apply())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(fleetResponse -> {
						// Only a non-null response with return code 200 counts as valid. An
						// inactive fleet just shows a toast and keeps the user here. An active one
						// stores the code with the server's password flag, opens sign-in and
						// finishes, so back does not return here.
						if (fleetResponse != null && fleetResponse.getReturnCode() == 200) {
							if (!fleetResponse.isActive()) {
								Messages.showToast(this, R.string.fleet_inactive, true);
							} else {
								DeviceDB.getInstance(this).addFleetCodeAndPasswordSetting(edtFleetCode.getText().toString(), fleetResponse.isPassword());
								startActivity(SignInActivity.class);
								finish();
							}
						} else {
							Messages.showToast(this, R.string.error_input_fleet_code_invalid, false);
						}
					}, throwable -> {
						Messages.closeMessage();
						DeviceDB.getInstance(this).addFleetCode(edtFleetCode.getText().toString());
						startActivity(SignInActivity.class);
						finish();
					});
		}
	}

    /**
     * Socket events are ignored on this screen.
     */
    @Override
    protected void onSocketResponse(String event, AppResponse response) {

    }

    /**
     * Focus is requested first. The IME request is then posted, so it runs on a later pass of the
     * view's message queue, after the focus change.
     */
    protected void showKeyboard(View view) {
		view.requestFocus();
		view.post(mShowImeRunnable);
	}

	/**
	 * Always targets edtFleetCode, whatever view was given to showKeyboard. The null check covers
	 * a missing input service.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.showSoftInput(edtFleetCode, 0);
			}
		}
	};
}
