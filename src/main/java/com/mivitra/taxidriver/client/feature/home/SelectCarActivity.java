/*
 * Lets the driver pick a car in two socket round trips. onCreate asks for the fleet's cars by
 * fleet and user id, and the answer fills the cars list and the shown plates at matching
 * positions. A tap sends that car's id and plate to set it. The second answer's vehicle is written
 * into the stored Operation, then the main screen opens and this one closes. Both answers pass
 * through onSocketResponse and are told apart by action.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.SqlPersistentStore;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.network.response.AppResponse;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the fleet's cars ("getCars"); tapping one sets it as the driver's car ("setVehicle"), then
 * the main screen opens.
 */
public class SelectCarActivity extends DriverActivity {

    @Inject
    ActionBar mActionBar;

    ListView lvCars;

    /**
     * Keeps the raw car objects in list order, so a row's position indexes the same car whose
     * plate it shows.
     */
    private final List<JSONObject> cars = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.select_car_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.select_car);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        lvCars = findById(R.id.lvCars);
        lvCars.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes cars directly, which holds because the adapter's plates are
            // built in the same loop as cars.
            JSONObject car = cars.get(position);
            JSONObject param = new JSONObject();
            try {
                // Only the id and plate of the chosen car are sent; its other fields stay local.
                param.put("vehicleId", car.optString("vehicleId"));
                param.put("plateNumber", car.optString("plateNumber"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The progress dialog stays up until onSocketResponse closes it.
            Messages.showProgress(this);
            callSocket(new RequestEvent(param, QUPService.ACTION_UPDATE_PLATE_BY_ID, this));
        });
        JSONObject param = new JSONObject();
        try {
            param.put("fleetId", DeviceDB.getInstance(this).getFleetId());
            param.put("userId", SqlPersistentStore.getInstance(this).getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Messages.showProgress(this);
        callSocket(new RequestEvent(param, QUPService.ACTION_PLATE_BY_TYPE, this));
    }

    /**
     * "getCars" answers {returnCode: 200, response: [{vehicleId, plateNumber}]}; "setVehicle"
     * answers {returnCode: 200} once the car is set, or another code with the server's "msg".
     */
    @Override
    protected void onSocketResponse(String action, AppResponse response) {
        Messages.closeMessage();
        // A failed transport or a model that is not a JSON object ends with the generic connection
        // error, whichever request it answers.
        if (!response.isSuccess() || !(response.getModel() instanceof JSONObject)) {
            Messages.showToast(this, R.string.error_connection, false);
            return;
        }
        JSONObject data = (JSONObject) response.getModel();
        // optInt gives 0 for a missing returnCode, so such an answer counts as a server error. An
        // empty "msg" falls back to this screen's own error text.
        if (data.optInt("returnCode") != 200) {
            String message = data.optString("msg");
            Messages.showToast(this, message.isEmpty() ? getString(R.string.select_car_error) : message, false);
            return;
        }
        if (QUPService.ACTION_PLATE_BY_TYPE.equals(action)) {
            JSONArray list = data.optJSONArray("response");
            List<String> plates = new ArrayList<>();
            // The list is replaced rather than appended, so a repeated car-list answer leaves no
            // duplicates.
            cars.clear();
            // A missing "response" array leaves the list empty.
            for (int i = 0; list != null && i < list.length(); i++) {
                cars.add(list.optJSONObject(i));
                plates.add(list.optJSONObject(i).optString("plateNumber"));
            }
            lvCars.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, plates));
        } else if (QUPService.ACTION_UPDATE_PLATE_BY_ID.equals(action)) {
            Operation operation = SqlPersistentStore.getInstance(this).getOperation();
            // "response" holds the vehicle as JSON text. Gson maps it onto Vehicle, and the whole
            // Operation is saved again with it.
            operation.setVehicle(new Gson().fromJson(data.optString("response"), Vehicle.class));
            SqlPersistentStore.getInstance(this).addOperation(operation);
            // Opens the main activity and finishes this one, so going back does not return to the
            // car list.
            startActivity(QUpMainActivity.class, new FragmentEvent(1));
            finish();
        }
    }
}
