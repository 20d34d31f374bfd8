/*
 * Relays data collection list, create, update and delete calls from portlet resource requests to
 * the remote service through the inherited SingletonHttpClient, using relative paths
 * "dataCollections" and "dataCollections/{id}". Create and update build a DataCollection from
 * request parameters. They stamp it with the current portal scope as the domain label and the
 * current user as creator or updater. Each handler reads the reply body once as a string and
 * forwards it by status. Success is wrapped as a JSON object under "result", 500 goes through
 * returnResponseAsJson, and any other status passes back the raw body. Scope and user are read
 * fresh from the portal context per request, not taken from the base class's static fields.
 */
package gr.belbefen.regional.data.collection.portlet;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.util.PortalUtil;

import gr.belbefen.regional.data.collection.portlet.models.DataCollection;
import gr.belbefen.regional.data.collection.portlet.models.DataModel;
import gr.belbefen.regional.data.collection.portlet.models.Domain;
import gr.belbefen.regional.data.collection.portlet.models.UserReference;
import gr.belbefen.regional.data.collection.portlet.web.HttpUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;
import java.util.HashMap;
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
public class DataCollectionController extends BaseController {

	private static Log _log = LogFactoryUtil
			.getLog(DataCollectionController.class);

	/**
	 * Reads the scope without writing the base class's shared static scope field.
	 */
	private String currentScope(ResourceRequest request) {
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(request);
		return PortalContext.getConfiguration().getCurrentScope(httpServletRequest);
	}

	/**
	 * A missing portal user yields null, which then goes into a UserReference unchanged.
	 */
	private String currentUsername(ResourceRequest request) {
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(request);
		GCubeUser user = PortalContext.getConfiguration().getCurrentUser(httpServletRequest);
		return user != null ? user.getUsername() : null;
	}

	@ResourceMapping(value = "getAllDataCollections")
	public void getAllDataCollections(ResourceRequest request,
			ResourceResponse response) throws ConnectException {
		_log.debug("Getting all data collections");
		String serviceUrl = "dataCollections";
		Map<String, Object> headers = new HashMap<>();
		// If the client raises ProcessingException, the inherited exception handler answers with
		// status 500.
		Response clientResponse = singletonHttpClient.doGet(serviceUrl, headers);
		int status = clientResponse.getStatus();
		_log.debug("Server responded with status: " + status);
		JSONObject stateObject = JSONFactoryUtil.createJSONObject();
		// The body is read once into this string and reused by every branch below.
		String result = clientResponse.readEntity(String.class);
		stateObject.put("result", result);
		// On 200 the body is sent as a string value, so a reply of [1,2] reaches the browser as
		// {"result":"[1,2]"} and the caller must parse the inner string.
		if (status == HttpStatus.OK.value()) {
			HttpUtils.returnResponse(response, status,
					stateObject);
		} else if (status == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
			HttpUtils.returnResponseAsJson(response,
					HttpStatus.INTERNAL_SERVER_ERROR.value(),
					result);
		} else {
			HttpUtils.returnResponse(response, status, result);
		}
	}

	@ResourceMapping(value = "addDataCollection")
	public void addDataCollection(ResourceRequest request,
			ResourceResponse response) throws IOException {
		_log.debug("Adding data collection");
		String label = ParamUtil.getString(request, "label");
		// Both bounds are epoch milliseconds. ParamUtil returns 0 for a missing or non-numeric
		// parameter, so an absent bound becomes the epoch start rather than an error.
		long openFrom = ParamUtil.getLong(request, "openFrom");
		long openTo = ParamUtil.getLong(request, "openTo");
		// Only the id is set, so the data model is sent as a reference by id.
		int dataModelId = ParamUtil.getInteger(request, "dataModelId");
		String serviceUrl = "dataCollections";
		Map<String, Object> headers = new HashMap<>();
		DataCollection dc  = new DataCollection();
		dc.setEndDate(new Date(openTo));
		dc.setLabel(label);
		dc.setStartDate(new Date(openFrom));
		// Status is fixed at 0 for every create and for every update below.
		dc.setStatus(0);
		DataModel dm = new DataModel();
		dm.setId(dataModelId);
		dc.setDataModel(dm);
		Domain d = new Domain();
		// The scope string doubles as the domain label, tying the collection to the portal context
		// it was created from.
		d.setLabel(currentScope(request));
		dc.setDomain(d);
		dc.setCreateUser(new UserReference(currentUsername(request)));
		// Headers are empty, so any content type is left to the client; success is expected as
		// 200.
		Response clientResponse = singletonHttpClient.doPost(
				serviceUrl, headers, dc);
		int status = clientResponse.getStatus();
		_log.debug("Server responded with status: " + status);
		JSONObject stateObject = JSONFactoryUtil.createJSONObject();
		String result = clientResponse.readEntity(String.class);
		stateObject.put("result", result);
		if (status == HttpStatus.OK.value()) {
			HttpUtils.returnResponse(response, status,
					stateObject);
		} else if (status == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
			HttpUtils.returnResponseAsJson(response,
					HttpStatus.INTERNAL_SERVER_ERROR.value(),
					result);
		} else {
			HttpUtils.returnResponse(response, status, result);
		}
	}

	@ResourceMapping(value = "updateDataCollection")
	public void updateDataCollection(ResourceRequest request,
			ResourceResponse response) throws IOException {
		_log.debug("Adding data collection");
		String label = ParamUtil.getString(request, "label");
		long openFrom = ParamUtil.getLong(request, "openFrom");
		long openTo = ParamUtil.getLong(request, "openTo");
		int dataModelId = ParamUtil.getInteger(request, "dataModelId");
		// The id goes into the path; a missing parameter gives 0, so the request targets
		// "dataCollections/0".
		int dataCollectionId = ParamUtil.getInteger(request, "dataCollectionId");
		String serviceUrl = "dataCollections/" + dataCollectionId;
		Map<String, Object> headers = new HashMap<>();
		DataCollection dc  = new DataCollection();
		dc.setEndDate(new Date(openTo));
		dc.setLabel(label);
		dc.setStartDate(new Date(openFrom));
		dc.setStatus(0);
		DataModel dm = new DataModel();
		dm.setId(dataModelId);
		dc.setDataModel(dm);
		Domain d = new Domain();
		d.setLabel(currentScope(request));
		dc.setDomain(d);
		// Only the updater is set here; the creator field is left unset on updates.
		dc.setUpdateUser(new UserReference(currentUsername(request)));
		// Updates are also sent with doPost, to the id-specific path.
		Response clientResponse = singletonHttpClient.doPost(
				serviceUrl, headers, dc);
		int status = clientResponse.getStatus();
		_log.debug("Server responded with status: " + status);
		JSONObject stateObject = JSONFactoryUtil.createJSONObject();
		String result = clientResponse.readEntity(String.class);
		stateObject.put("result", result);
		if (status == HttpStatus.OK.value()) {
			HttpUtils.returnResponse(response, status,
					stateObject);
		} else if (status == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
			HttpUtils.returnResponseAsJson(response,
					HttpStatus.INTERNAL_SERVER_ERROR.value(),
					result);
		} else {
			HttpUtils.returnResponse(response, status, result);
		}
	}

	@ResourceMapping(value = "deleteDataCollection")
	public void deleteDataCollection(ResourceRequest request,
			ResourceResponse response) throws IOException {
		_log.debug("Deleting data collection");
		// Missing or non-numeric ids become 0, as in update.
		long id = ParamUtil.getLong(request, "id");
		String serviceUrl = "dataCollections/" + id;
		Map<String, Object> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		Response clientResponse = singletonHttpClient.doDelete(
				serviceUrl, headers);
		int status = clientResponse.getStatus();
		_log.debug("Server responded with status: " + status);
		String result = clientResponse.readEntity(String.class);
		JSONObject stateObject = JSONFactoryUtil.createJSONObject();
		stateObject.put("result", result);
		// Deletion succeeds with 204 rather than 200. A 404 and a 500 are both forwarded as JSON
		// with their own status, and any other status is passed back with the raw body.
		if (status == HttpStatus.NO_CONTENT.value()) {
			HttpUtils.returnResponse(response,
					HttpStatus.NO_CONTENT.value(), stateObject);
		} else if (status == HttpStatus.NOT_FOUND.value()) {
			HttpUtils.returnResponseAsJson(response,
					HttpStatus.NOT_FOUND.value(), result);
		} else if (status == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
			HttpUtils.returnResponseAsJson(response,
					HttpStatus.INTERNAL_SERVER_ERROR.value(),
					result);
		} else {
			HttpUtils.returnResponse(response, status, result);
		}
	}
}
