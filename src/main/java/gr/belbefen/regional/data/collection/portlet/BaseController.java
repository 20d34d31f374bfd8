/*
 * Serves the portlet's VIEW mode by rendering the home view with the user's locale and screen
 * name, returning the locale as JSON, and turning connection-type failures into a JSON error reply
 * with status 500. It also finds the regional data collection service. A fixed service profile is
 * built, the caller's scope is resolved from the portal request, and endpoint discovery returns
 * the first host, with an empty result raised as ConnectException. The resolved scope is written
 * to a static field, so every instance and request shares it and each call overwrites it.
 * DataCollectionController extends this class and inherits its handlers and the injected HTTP
 * client.
 */
package gr.belbefen.regional.data.collection.portlet;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.util.PortalUtil;

import gr.belbefen.bluebridge.endpoint.EndpointManager;
import gr.belbefen.bluebridge.endpoint.ServiceProfile;
import gr.belbefen.bluebridge.endpoint.exceptions.ServiceDiscoveryException;
import gr.belbefen.regional.data.collection.portlet.web.HttpUtils;
import gr.belbefen.regional.data.collection.portlet.web.SingletonHttpClient;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ProcessingException;

import org.gcube.common.portal.PortalContext;
import org.gcube.vomanagement.usermanagement.model.GCubeUser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.portlet.bind.annotation.RenderMapping;
import org.springframework.web.portlet.bind.annotation.ResourceMapping;

@Controller
@RequestMapping("VIEW")
public class BaseController {

	private static Log _log = LogFactoryUtil.getLog(BaseController.class);
	
	/**
	 * Replaced with a new instance on every call to the two-argument discoverService.
	 */
	private EndpointManager endpointManager;
	
	@Autowired
	public SingletonHttpClient singletonHttpClient;
	
	public String host;
	public String token;
	
	protected static String scope;
	protected static String username;

	/**
	 * Locale.toString gives values such as "en_US", which the view receives as userLocale next to
	 * the screen name; "home" is the view name.
	 */
	@RenderMapping
    public String renderHome(Model model,RenderRequest renderRequest, RenderResponse renderResponse) throws Exception{
        _log.debug("Rendering view");

        model.addAttribute("userLocale", PortalUtil
                .getHttpServletRequest(renderRequest).getLocale().toString());

        model.addAttribute("username",PortalUtil.getUser(renderRequest).getScreenName());
        
        return "home";
    }

	/**
	 * Sends the request locale string, such as "en_US", as a JSON reply with status 200.
	 */
	@ResourceMapping("locale")
	public void getLocale(ResourceRequest request, ResourceResponse response){
		String locale = PortalUtil.getHttpServletRequest(request).getLocale().toString();
		HttpUtils.returnResponseAsJson(response, HttpStatus.OK.value(), locale);
	}
	
	/**
	 * ConnectException comes from discoverService when no endpoint is found, and
	 * ProcessingException is the JAX-RS client failure type. All of these leave the same fixed
	 * message and status 500, and the exception is kept as the request attribute "exception".
	 */
	@ExceptionHandler({ ConnectException.class, ProcessingException.class, PortletException.class})
	public void handleException(Exception ex, ResourceRequest request, ResourceResponse response) {
		request.setAttribute("exception", ex);
		_log.error("Could not connect to server");
		String result = "Failed to contact server. Maybe server is offline";
		HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
	}
	
	/**
	 * A new profile is built on each call and holds the service class, the service name and a path
	 * suffix of "/".
	 */
	public ServiceProfile getRdbServiceProfile() {
		ServiceProfile rdbServiceProfile = new ServiceProfile();
		rdbServiceProfile.setServiceClass("RegionalDataCollection");
		rdbServiceProfile.setServiceName("regional-data-collection-main-service");
		rdbServiceProfile.setPathEndsWith("/");
		return rdbServiceProfile;
	}
	
	/**
	 * A discovery failure is logged and yields the empty list, so callers cannot tell a failed
	 * lookup from a lookup that found nothing.
	 */
	public List<String> discoverService(String scope, ServiceProfile serviceProfile) {
		endpointManager = new EndpointManager();
		List<String> endpoints = new ArrayList<String>();
		try {
			endpoints = endpointManager.getServiceEndpoints(scope, serviceProfile);
		} catch (ServiceDiscoveryException e) {
			_log.error(e.getMessage());
		}
		return endpoints;
	}

    /**
     * Resolves the caller's scope from the portal request and stores it in the shared static
     * field. It then returns the first endpoint found for the regional data collection service in
     * the scope it resolved. If discovery fails or finds nothing, a ConnectException is thrown.
     */
    public String discoverService(ResourceRequest request) throws ConnectException {
        PortalContext pContext = PortalContext.getConfiguration();

        HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(request);

        String currentScope = pContext.getCurrentScope(httpServletRequest);
        // Assigning to the static field makes this scope visible to every request until the next
        // call replaces it.
        scope = currentScope;

        GCubeUser user = pContext.getCurrentUser(httpServletRequest);
        user.getUsername();

        //Get available service endpoints. Only the first one is used.
        List<String> discoveredHosts = discoverService(currentScope, getRdbServiceProfile());
        // An empty list becomes a ConnectException, which handleException answers with status 500
        // when raised during a resource request.
        if (discoveredHosts.isEmpty())
            throw new ConnectException("No service discovered");
        String discoveredHost = discoveredHosts.get(0);

        return discoveredHost;
    }


}
