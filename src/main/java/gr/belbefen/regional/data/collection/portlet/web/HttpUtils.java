package gr.belbefen.regional.data.collection.portlet.web;

import com.google.gson.Gson;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.io.IOException;

import javax.portlet.ResourceResponse;

/**
 * Writes a resource handler's reply: the body, with the status as the HTTP_STATUS_CODE property.
 */
public class HttpUtils {

    private static Log _log = LogFactoryUtil.getLog(HttpUtils.class);

    private static final Gson gson = new Gson();

    public static void returnResponse(ResourceResponse response, Integer status, JSONObject jsonObject) {
        write(response, status, "application/json", jsonObject.toString());
    }

    /**
     * The text goes out unchanged.
     */
    public static void returnResponse(ResourceResponse response, Integer status, String text) {
        write(response, status, "text/plain", text);
    }

    /**
     * The text goes out as a JSON string, so that a plain message is still a parseable body.
     */
    public static void returnResponseAsJson(ResourceResponse response, Integer status, String text) {
        write(response, status, "application/json", gson.toJson(text));
    }

    private static void write(ResourceResponse response, Integer status, String contentType, String body) {
        response.setContentType(contentType);
        response.setProperty(ResourceResponse.HTTP_STATUS_CODE, String.valueOf(status));
        try {
            response.getWriter().write(body);
        } catch (IOException e) {
            _log.error("Could not write the response", e);
        }
    }
}
