/*
 * Registers the current portal user with a discovered rdb service and lists the user references
 * that service holds. createUserAndDomainIfNotExist reads scope, user and token from the portal
 * context and loads them into the inherited client. It then discovers rdb hosts for that scope,
 * points the client at the first host, and posts a UserReference to the register endpoint.
 * getAllVreUsers sends a GET through the same client without configuring it. Both handlers relay
 * the service's status and body back to the portlet response.
 */
package gr.belbefen.regional.data.collection.portlet;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.util.PortalUtil;

import gr.belbefen.bluebridge.endpoint.ServiceProfile;
import gr.belbefen.regional.data.collection.portlet.models.UserReference;
import gr.belbefen.regional.data.collection.portlet.utils.UserProfile;
import gr.belbefen.regional.data.collection.portlet.web.HttpUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.gcube.common.portal.PortalContext;
import org.gcube.vomanagement.usermanagement.model.GCubeUser;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.portlet.bind.annotation.ResourceMapping;

@Controller
public class UserController extends BaseController {

    private static Log _log = LogFactoryUtil.getLog(UserController.class);
    /**
     * Only reached through the getter and setter below; neither handler reads it.
     */
    private UserProfile userProfile;


    @ResourceMapping("createUserAndDomainIfNotExist")
    public void createUserAndDomainIfNotExist( ResourceRequest request,  ResourceResponse response) throws IOException {
        _log.debug("Creating User and Domain if they do not exist");

        PortalContext pContext = PortalContext.getConfiguration();
        HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(request);
        // The caller's identity stays in locals and in this session's client, not in the fields
        // that every request shares.
        String scope = pContext.getCurrentScope(httpServletRequest);
        GCubeUser user = pContext.getCurrentUser(httpServletRequest);

        String username = user.getUsername();
        // The token is looked up for this exact scope and username pair and handed to the client
        // for later calls.
        String token = pContext.getCurrentUserToken(scope, username);

        singletonHttpClient.setScope(scope);
        singletonHttpClient.setToken(token);
        singletonHttpClient.setUserEmail(user.getEmail());
        singletonHttpClient.setUserFullName(user.getFullname());
        singletonHttpClient.setUserName(user.getUsername());

        //get service profile
        ServiceProfile rdbServiceProfile = getRdbServiceProfile();
        //discover rdb instance
        List<String> discoveredHosts = discoverService(scope, rdbServiceProfile);
        // An empty discovery list throws ConnectException, an IOException, so the handler exits
        // before any POST is sent or any response is written.
        if (discoveredHosts.isEmpty())
            throw new ConnectException("No service discovered");
        //call rdb
        String discoveredHost = discoveredHosts.get(0);
        singletonHttpClient.setHost(discoveredHost);
        // Scope is set a second time with the same value already set above.
        singletonHttpClient.setScope(scope);

        // register the current user reference at the rdb service
        String serviceUrl = "userReferences/admin/register";
        // No extra headers are sent, so the request carries only what the client adds itself.
        Map<String, Object> headers = new HashMap<>();

        // The UserReference built from the user and scope is the POST body for registration.
        UserReference ur = new UserReference(user,scope);

        Response clientResponse = singletonHttpClient.doPost(serviceUrl, headers , ur);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: " + status);
        JSONObject stateObject = JSONFactoryUtil.createJSONObject();
        // The body is read once as a String, and each branch below reuses it.
        String result = clientResponse.readEntity(String.class);
        stateObject.put("result", result);
        // For status 200 the body is wrapped as {"result": body}, for 500 the body itself is sent
        // as JSON, and any other status such as 404 is passed on with the raw body.
        if (status == HttpStatus.OK.value()) {
            HttpUtils.returnResponse(response, status, stateObject);
        } else if (status == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        } else {
            HttpUtils.returnResponse(response, status, result);
        }


    }

    @ResourceMapping("getAllVreUsers")
    public void getAllVreUsers( ResourceRequest request,  ResourceResponse response) throws IOException {
        _log.debug("Getting all vre users");

        // fetch all user references from the rdb service
        String serviceUrl = "userReferences";
        Map<String, Object> headers = new HashMap<>();
        // This handler sets no host, scope or token, so the GET uses whatever the client was last
        // set to, for example by createUserAndDomainIfNotExist.
        Response clientResponse = singletonHttpClient.doGet(serviceUrl, headers);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: " + status);
        JSONObject stateObject = JSONFactoryUtil.createJSONObject();
        String result = clientResponse.readEntity(String.class);
        stateObject.put("result", result);
        // The status mapping matches the registration handler: 200 is wrapped, 500 goes back as
        // JSON, and other statuses go back raw.
        if (status == HttpStatus.OK.value()) {
            HttpUtils.returnResponse(response, status, stateObject);
        } else if (status == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        } else {
            HttpUtils.returnResponse(response, status, result);
        }


    }


    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }
}
