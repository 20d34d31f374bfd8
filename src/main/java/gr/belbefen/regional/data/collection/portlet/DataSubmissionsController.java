/*
 * Serves the data submissions of a data collection: it lists them, fetches their data as JSON or
 * CSV, sets a submission's status, and forwards collection data to a TabMan import endpoint. Each
 * handler reads its parameters, builds a path relative to the inherited singletonHttpClient, reads
 * the reply once as a string and answers according to its status. The import handler also passes
 * the client's scope, token and host on as headers, so it relies on the session state held by that
 * client.
 */
package gr.belbefen.regional.data.collection.portlet;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;

import gr.belbefen.regional.data.collection.portlet.models.DataSubmission;
import gr.belbefen.regional.data.collection.portlet.web.HttpUtils;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.ws.rs.core.Response;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.portlet.bind.annotation.ResourceMapping;

/**
 * Handlers for data submissions and collection data. Every status gets a reply here. A 200 wraps
 * the body under "result", a 500 passes it on as JSON, and any other status is relayed with the
 * raw body.
 */
@Controller
public class DataSubmissionsController extends BaseController {

    private static Log _log = LogFactoryUtil.getLog(DataSubmissionsController.class);

    /**
     * Sixty seconds expressed in milliseconds: 60 * 1000 = 60000.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 60 * 1000;


    @ResourceMapping("getDataSubmissions")
    public void getDataSubmissions(ResourceRequest request, ResourceResponse response) throws IOException {

        _log.debug("Getting data submissions");


        // The collection is chosen by collectionId; a missing or non-numeric value becomes 0.
        int id = ParamUtil.getInteger(request,"collectionId");
        String serviceUrl = "dataCollections/" + id + "/dataSubmissions";
        Map<String,Object> headers= new HashMap<>();

        Response clientResponse= singletonHttpClient.doGet(serviceUrl,headers);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        JSONObject stateObject = JSONFactoryUtil.createJSONObject();
        // The body is read once and reused by whichever branch answers.
        String result = clientResponse.readEntity(String.class);

        stateObject.put("result",result);

        if(status== HttpStatus.OK.value()){

            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){

            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);


        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }


    @ResourceMapping("getDataOfDataSubmissions")
    public void getDataOfDataSubmissions(ResourceRequest request, ResourceResponse response) throws IOException {

        _log.debug("Getting data submissions");


        int id = ParamUtil.getInteger(request,"id");
        // getBoolean gives false when csv is absent, so JSON is the default.
        boolean csv = ParamUtil.getBoolean(request,"csv");

        String serviceUrl = "dataSubmissions/" + id + "/data";
        Map<String,Object> headers= new HashMap<>();

        // The Accept header and the switch to doGetCSV below are driven by the same flag, so they
        // always agree.
        if(csv){
            headers.put("Accept","text/csv");
        }

        Response clientResponse;

        if(!csv){
            clientResponse= singletonHttpClient.doGet(serviceUrl,headers);
        }else{
            clientResponse= singletonHttpClient.doGetCSV(serviceUrl,headers);
        }


        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        JSONObject stateObject = JSONFactoryUtil.createJSONObject();
        String result = clientResponse.readEntity(String.class);

        // CSV text is also wrapped under result on a 200, so the caller receives the CSV inside a
        // JSON string.
        stateObject.put("result",result);


        if(status== HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){

            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);


        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }


    @ResourceMapping("getDataOfDatacolletionAllDataSubmissions")
    public void getDataOfDatacolletionAllDataSubmissions(ResourceRequest request, ResourceResponse response) throws IOException {

        _log.debug("Getting data submissions");


        int id = ParamUtil.getInteger(request,"id");
        boolean csv = ParamUtil.getBoolean(request,"csv");

        // This path covers all submissions of the collection at once, unlike
        // dataSubmissions/{id}/data above, which covers a single submission; the CSV handling is
        // the same.
        String serviceUrl = "dataCollections/" + id + "/dataSubmissions/data";
        Map<String,Object> headers= new HashMap<>();

        if(csv){
            headers.put("Accept","text/csv");
        }

        Response clientResponse;

        if(!csv){
            clientResponse= singletonHttpClient.doGet(serviceUrl,headers);
        }else{
            clientResponse= singletonHttpClient.doGetCSV(serviceUrl,headers);
        }


        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        JSONObject stateObject = JSONFactoryUtil.createJSONObject();
        String result = clientResponse.readEntity(String.class);

        stateObject.put("result",result);


        if(status== HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){

            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);


        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }

    @ResourceMapping("importDataCollectionToTabMan")
    public void importDataCollectionToTabMan(ResourceRequest request, ResourceResponse response) throws IOException {

        _log.debug("Getting data submissions");


        int id = ParamUtil.getInteger(request,"id");

        String serviceUrl = "dataCollections/" + id + "/tabman/import";

        // data is forwarded as the POST body unchanged.
        String data = ParamUtil.getString(request,"data");

        Map<String,Object> headers= new HashMap<>();

        // The import endpoint receives the current session's scope and token as headers alongside
        // the data.
        headers.put("scope",singletonHttpClient.getScope());
        headers.put("token",singletonHttpClient.getToken());

        // The host is passed Base64-encoded
        byte[] hostBytes = Base64.getEncoder().encode(singletonHttpClient.getHost().getBytes());
        // getBytes() uses the platform's default charset for the host. Base64 output is plain
        // ASCII, so decoding it as UTF-8 gives back the same characters; for example, host "ab"
        // becomes "YWI=".
        String encodedHost=new String(hostBytes,"UTF-8");
        headers.put("discovered_host",encodedHost);

        Response clientResponse= singletonHttpClient.doPost(serviceUrl,headers,data);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        JSONObject stateObject = JSONFactoryUtil.createJSONObject();
        String result = clientResponse.readEntity(String.class);

        stateObject.put("result",result);


        if(status== HttpStatus.OK.value()){
            HttpUtils.returnResponse(response,status,stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){

            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);


        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }

    @ResourceMapping("setDataSubmissionStatus")
    public void setDataSubmissionStatus(ResourceRequest request, ResourceResponse response) {

        _log.debug("Settting status of DataSubmission");


        Integer id = ParamUtil.getInteger(request,"id");
        // The status is read from the parameter dataSumissionStatus, spelled as the request must
        // send it; a missing value becomes 0.
        Integer dataSubmissionStatus = ParamUtil.getInteger(request,"dataSumissionStatus");

        // The id appears both in the payload and in the path dataSubmissions/{id}/status.
        DataSubmission ds = new DataSubmission();
        ds.setId(id);
        ds.setStatus(dataSubmissionStatus);

        String serviceUrl = "dataSubmissions/" + id +"/status";
        Map<String,Object> headers= new HashMap<>();

        // The DataSubmission object is handed to doPost, which is left to turn it into a request
        // body.
        Response clientResponse= singletonHttpClient.doPost(serviceUrl, headers, ds);
        int status = clientResponse.getStatus();
        _log.debug("Server responded with status: "+status);
        //Read output in string format
        String result = clientResponse.readEntity(String.class);

        JSONObject stateObject = JSONFactoryUtil.createJSONObject();

        stateObject.put("result", result);


        if(status == HttpStatus.OK.value()){
            HttpUtils.returnResponse(response, status, stateObject);
        }else if(status==HttpStatus.INTERNAL_SERVER_ERROR.value()){
            HttpUtils.returnResponseAsJson(response, HttpStatus.INTERNAL_SERVER_ERROR.value(), result);
        }else{
            HttpUtils.returnResponse(response,status,result);
        }

    }
}
