/*
 * Relays data model and constraint operations from portlet resource requests to a remote service.
 * Every handler follows the same path: it reads request parameters, builds a path such as
 * dataModels/7/constraints, calls the GET, POST or DELETE method of the inherited
 * singletonHttpClient, reads the reply body once as a string, and then answers according to the
 * status. The only state the handlers share is that client, which importDSD also reads for the
 * current scope and user name. Numeric ids are put into paths directly, while free text first goes
 * through encodePathSegment.
 */
package gr.belbefen.regional.data.collection.portlet;

import com.google.gson.Gson;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.util.PortalUtil;

import gr.belbefen.regional.data.collection.portlet.models.DataModelImport;
import gr.belbefen.regional.data.collection.portlet.models.DataModelStorage;
import gr.belbefen.regional.data.collection.portlet.models.Domain;
import gr.belbefen.regional.data.collection.portlet.models.UserReference;
import gr.belbefen.regional.data.collection.portlet.utils.Utils;
import gr.belbefen.regional.data.collection.portlet.web.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletRequest;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.portlet.bind.annotation.ResourceMapping;

/**
 * Each handler maps one portlet resource id to a call on the data model service through the
 * inherited singletonHttpClient. Paths are relative to that client, and the remote status is
 * relayed. On success the body is wrapped as a string under "result". Error bodies are passed on
 * as they are through returnResponseAsJson, and any other status with its raw body.
 */
@Controller
public class DataModelController extends BaseController {

    /**
     * Shared by all handlers; each one logs its action and the remote status at debug level.
     */
    private static Log _log = LogFactoryUtil.getLog(DataModelController.class);

    @ResourceMapping("getAllDataModels")
    public void getAllDataModels(ResourceRequest request, ResourceResponse response) throws IOException {

        _log.debug("Getting all data models");

        // Listing needs no id, so the request goes to the collection path itself.
        String serviceUrl = "dataModels";
        // No extra headers are added for this read.
        Map<String,Object> headers= new HashMap<>();

        // The call returns a JAX-RS Response; its status and body drive everything that follows.
        Response clientResponse= singletonHttpClient.doGet(serviceUrl,headers);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        JSONObject stateObject = JSONFactoryUtil.createJSONObject();
        // The body is read before the status branch because every branch needs it, either wrapped
        // or passed on. It is kept in a variable because a JAX-RS entity stream is normally
        // consumed by the first read.
        String result = clientResponse.readEntity(String.class);

        // The body is put into the wrapper even on error statuses, though only the success branch
        // sends the wrapper. For example, a body "[...]" becomes {"result":"[...]"}, a JSON string
        // the caller has to parse a second time.
        stateObject.put("result",result);

        // Only 200 counts as success here; a 204 or any other 2xx falls to the last branch and is
        // relayed with the raw body.
        if(status==HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }


    @ResourceMapping("importDSD")
    public void importDSD(ResourceRequest request, ResourceResponse response, PortletRequest portletRequest) throws IOException {

        _log.debug("Importing a data model");


        // The file and the dataModelImport field arrive as multipart form data, so both are read
        // from the upload request built here rather than from the resource request.
        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(portletRequest);

        // Both the name and the file are looked up under the form field dataModelXMLFile; the name
        // is used only in the log line.
        String uploadFileName = uploadRequest.getFileName("dataModelXMLFile");
        File uploadFile = uploadRequest.getFile("dataModelXMLFile");


        _log.debug("Uploaded a file with name: "+uploadFileName+" and size: "+uploadFile.length());

        InputStream xmlFileInputStream = new FileInputStream(uploadFile);
        // The XML file's content becomes a string that is stored as the model's definition.
        String fileImportContent = Utils.getStringFromXmlFile(xmlFileInputStream);

        String paramJson = uploadRequest.getParameter("dataModelImport");

        // The JSON form field supplies name, version and uri. They are echoed back to the caller
        // in stateObject and also copied onto the stored model.
        DataModelImport dataModelImport = new Gson().fromJson(paramJson, DataModelImport.class);


        // The wrapper is created before the remote call, so a successful reply carries the
        // submitted name, version and uri next to result.
        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("name",dataModelImport.getName());
        stateObject.put("version",dataModelImport.getVersion());
        stateObject.put("uri",dataModelImport.getUri());

        // The domain label is the session's scope, so the model is filed under the scope the
        // caller is working in.
        Domain domain = new Domain();
        // The session's client holds the scope and user that registered, so the model is stored
        // with the caller's current scope as its domain and the caller as creator.
        domain.setLabel(singletonHttpClient.getScope());

        UserReference user = new UserReference(singletonHttpClient.getUserName());

        String serviceUrl = "dataModels";
        Map<String,Object> headers= new HashMap<>();

        // The payload combines three sources: the file content as definition, the form metadata
        // (name as label, plus URI and version), and session data (domain and creator).
        DataModelStorage dm = new DataModelStorage();
        dm.setDefinition(fileImportContent);
        dm.setDomain(domain);
        dm.setLabel(dataModelImport.getName());
        dm.setURI(dataModelImport.getUri());
        dm.setVersion(dataModelImport.getVersion());
        dm.setCreateUser(user);

        // The object itself is handed to doPost, so turning it into a request body is left to the
        // client.
        Response clientResponse= singletonHttpClient.doPost(serviceUrl,headers,dm);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        stateObject.put("result",result);

        // A 201 is not treated as success here; it reaches the last branch with the raw body.
        if(status==HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }

    @ResourceMapping("deleteDataModel")
    public void deleteDataModel(ResourceRequest request, ResourceResponse response) throws IOException {

        _log.debug("Deleting a data model");


        // ParamUtil.getInteger falls back to 0 when id is missing or not a number, so such a
        // request targets dataModels/0.
        int id= ParamUtil.getInteger(request,"id");


        Map<String,Object> headers= new HashMap<>();
        // A JSON content type is declared even though this DELETE sends no body.
        headers.put("Content-Type","application/json");
        String serviceUrl = "dataModels/" + id;

        Response clientResponse= singletonHttpClient.doDelete(serviceUrl,headers);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result",result);


        // Deletion succeeds only on 204 No Content, which still gets the wrapped reply; a 200
        // would go to the last branch as raw text.
        if(status==HttpStatus.NO_CONTENT.value()){
            HttpUtils.returnResponse(response,HttpStatus.NO_CONTENT.value(),stateObject);
        }else if(status==HttpStatus.NOT_FOUND.value()){
            HttpUtils.returnResponseAsJson(response,HttpStatus.NOT_FOUND.value(),result);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }


    @ResourceMapping("getColumnsOfDataModel")
    public void getColumnsOfDataModel(ResourceRequest request, ResourceResponse response) {

        _log.debug("Getting columns of a data model");

        int id= ParamUtil.getInteger(request,"id");

        Map<String,Object> headers= new HashMap<>();

        // For example, id 12 gives dataModels/12/definition; the whole definition body is returned
        // under result.
        String serviceUrl = "dataModels/" + id + "/definition";

        // Unlike the handlers that throw IOException, this one declares no checked exception, so
        // the HttpUtils calls used here must not throw one either.
        Response clientResponse= singletonHttpClient.doGet(serviceUrl,headers);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result",result);


        if(status==HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,HttpStatus.OK.value(),stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }


    @ResourceMapping("addNewConstraint")
    public void addNewConstraint(ResourceRequest request, ResourceResponse response) throws IOException {

        _log.debug("Adding new constraint");


        // This handler takes the model from dataModelId, not id. The int from ParamUtil is boxed
        // into an Integer and is 0 when the parameter is missing.
        Integer id = ParamUtil.getInteger(request,"dataModelId");
        // jsonData is forwarded as the request body unchanged; it is not parsed or checked here.
        String json= ParamUtil.getString(request,"jsonData");
        String serviceUrl = "dataModels/" + id + "/constraints";


        Map<String,Object> headers= new HashMap<>();

        // The constraint is sent as a string body to the model's constraints collection.
        Response clientResponse= singletonHttpClient.doPost(serviceUrl, headers, json);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result",result);


        // Creation accepts both 200 and 201 as success and relays whichever status came back,
        // unlike the other handlers.
        if(status == HttpStatus.OK.value() || status == HttpStatus.CREATED.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }

    @ResourceMapping("getConstraintsByDataModelId")
    public void getConstraintsByDataModelId(ResourceRequest request, ResourceResponse response) {

        _log.debug("Get constraints");


        // The int is turned back into a string only to build the path; a missing id gives "0".
        String id= String.valueOf(ParamUtil.getInteger(request,"id"));
        String serviceUrl = "dataModels/" + id + "/constraints";

        Map<String,Object> headers= new HashMap<>();

        Response clientResponse= singletonHttpClient.doGet(serviceUrl,headers);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result",result);


        if(status==HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }
    }

    @ResourceMapping("deleteConstraint")
    public void deleteConstraint(ResourceRequest request, ResourceResponse response){

        _log.debug("Delete constraint");


        // Both ids pass through getInteger, so a non-numeric value becomes 0 and never reaches the
        // path as raw text. For example, 3 and 9 give dataModels/3/constraints/9.
        String dataModelId = String.valueOf(ParamUtil.getInteger(request,"dataModelId"));
        String constraintId = String.valueOf(ParamUtil.getInteger(request,"constraintId"));

        String serviceUrl = "dataModels/"+dataModelId+"/constraints/"+constraintId;

        Map<String,Object> headers= new HashMap<>();

        headers.put("Content-Type","application/json");

        Response clientResponse= singletonHttpClient.doDelete(serviceUrl, headers);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result",result);

        // The status rules are the same as in deleteDataModel: 204 is success, and 404 and 500 are
        // relayed as JSON.
        if(status == HttpStatus.NO_CONTENT.value()){
            HttpUtils.returnResponse(response,HttpStatus.NO_CONTENT.value(),stateObject);
        }else if(status == HttpStatus.NOT_FOUND.value()){
            HttpUtils.returnResponseAsJson(response,HttpStatus.NOT_FOUND.value(),result);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }


    @ResourceMapping("editConstraints")
    public void editConstraint(ResourceRequest request, ResourceResponse response){

        _log.debug("Editing an existing constraint");

        // The parameter names match addNewConstraint, plus constraintId, which selects the
        // constraint in the path.
        Integer dataModelId = ParamUtil.getInteger(request,"dataModelId");
        Integer constraintId = ParamUtil.getInteger(request,"constraintId");
        String json= ParamUtil.getString(request,"jsonData");

        String serviceUrl = "dataModels/"+dataModelId+"/constraints/"+constraintId;

        Map<String,Object> headers= new HashMap<>();

        // jsonData is posted unchanged to the constraint's own path.
        Response clientResponse= singletonHttpClient.doPost(serviceUrl, headers, json);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result",result);

        if(status == HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status == HttpStatus.NOT_FOUND.value()){
            HttpUtils.returnResponseAsJson(response,HttpStatus.NOT_FOUND.value(),result);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }

    @ResourceMapping("getCodelistFieldsForDataModel")
    public void getCodelistForDataModel(ResourceRequest request, ResourceResponse response){

        _log.debug("Getting codelist of data model");

        // id is numeric, but fieldId is free text, so it is the only segment here that needs
        // encoding.
        Integer id= ParamUtil.getInteger(request,"id");
        String fieldId = ParamUtil.getString(request,"fieldId");

        // For example, id 4 and fieldId "Region code.v2" give
        // dataModels/4/definition/Region%20code%2Ev2. An empty fieldId leaves the path ending in
        // "definition/".
        String serviceUrl = "dataModels/"+id+"/definition/"+encodePathSegment(fieldId);

        Map<String,Object> headers= new HashMap<>();

        Response clientResponse= singletonHttpClient.doGet(serviceUrl, headers);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result",result);

        if(status == HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status == HttpStatus.NOT_FOUND.value()){
            HttpUtils.returnResponseAsJson(response,HttpStatus.NOT_FOUND.value(),result);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }

    /**
     * Encodes free text as one URL path segment. URLEncoder applies form encoding, turning a space
     * into "+" and a literal "+" into "%2B", so the later replacement changes only spaces and
     * yields the "%20" that paths expect. A slash is already encoded as "%2F". Dots, which
     * URLEncoder leaves unchanged, become "%2E", so the result has no literal dot.
     */
    private static String encodePathSegment(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch cannot be reached in
            // practice. Wrapping the checked exception keeps the method's signature free of it.
            throw new IllegalStateException(e);
        }
    }

    @ResourceMapping("updateDataModel")
    public void updateDataModel(ResourceRequest request, ResourceResponse response){

        _log.debug("Getting codelist of data model");

        // The whole updated model arrives as jsonData and is posted unchanged to dataModels/{id}.
        Integer id= ParamUtil.getInteger(request,"id");
        String jsonData = ParamUtil.getString(request,"jsonData");

        String serviceUrl = "dataModels/"+id;

        Map<String,Object> headers= new HashMap<>();

        Response clientResponse= singletonHttpClient.doPost(serviceUrl, headers, jsonData);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result",result);

        // Only 200 is success; 404 and 500 are passed on as JSON, and any other status is relayed
        // raw.
        if(status == HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status == HttpStatus.NOT_FOUND.value()){
            HttpUtils.returnResponseAsJson(response,HttpStatus.NOT_FOUND.value(),result);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }
}
