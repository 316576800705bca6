package com.mivitra.taxidriver.client.core.network;

import com.mivitra.taxidriver.client.core.network.response.FleetResponse;
import com.mivitra.taxidriver.client.core.network.response.ForgotPasswordResponse;
import com.mivitra.taxidriver.client.core.network.response.UnionCheckResponse;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The dispatch server's REST calls, on DeviceDB's server address.
 */
public interface QUpWebServiceApi {

    /** {fleetId} → {returnCode, response:{isActive, password:{driver}}} */
    @POST("api/checkFleetCode")
    Observable<FleetResponse> checkFleetCode(@Body Map<String, Object> params);

    /** {fleetId, cardNumber} → {returnCode, response: true when the card is UnionPay} */
    @POST("api/checkUnion")
    Observable<UnionCheckResponse> checkUnion(@Body Map<String, Object> params);

    /** {phone:{country, number}, fleetId} → {returnCode, message} */
    @POST("api/forgotPassword")
    Observable<ForgotPasswordResponse> forgotPassword(@Body Map<String, Object> params);
}
