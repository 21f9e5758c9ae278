/*
 * Declares the contract for a service implementation; it holds no state or code, so each call's
 * behaviour comes from the implementing class.
 */
package api;

import network.NetworkRequest;

import java.util.List;

import model.ListQuery;
import model.RequestData;
import model.ResultData;
import model.ParsedResult;
import model.Payload;
import model.ConfigResponse;
import model.ValidationData;
import model.ResponseData;
import model.ResponseResult;

import org.json.JSONException;

public interface ServiceApi {
    List fetchList(ListQuery query);
    /**
     * Both this and parseResult may throw the checked JSONException, which callers must catch or
     * declare.
     */
    ConfigResponse getConfig() throws JSONException;
    NetworkRequest createRequest(RequestData request);
    ResponseResult buildResponse(ResponseData response);
    boolean shouldSend(Payload payload);
    ParsedResult parseResult(ResultData result) throws JSONException;
    boolean isValid(ValidationData response);
    boolean containsKey(String key);
}
