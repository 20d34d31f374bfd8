package gr.belbefen.regional.data.collection.portlet.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The HTTP client that every controller shares. Each portal user's session holds its own host,
 * scope and token, and all sessions send through one JAX-RS client. Each call sends one request to
 * host + path, with the caller's headers and the session user's token. A refused connection
 * surfaces as javax.ws.rs.ProcessingException.
 */
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SingletonHttpClient {

    private static final String TOKEN_HEADER = "gcube-token";

    // Dates go out as milliseconds since the epoch, as the controllers take them.
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .create();

    private static final Client client = ClientBuilder.newClient();

    private String host;
    private String scope;
    private String token;
    private String userName;
    private String userEmail;
    private String userFullName;

    public Response doGet(String path, Map<String, Object> headers) {
        return request(path, headers, MediaType.APPLICATION_JSON).get();
    }

    public Response doGetCSV(String path, Map<String, Object> headers) {
        return request(path, headers, "text/csv").get();
    }

    /**
     * A String body is sent as it is; any other object is serialised to JSON.
     */
    public Response doPost(String path, Map<String, Object> headers, Object body) {
        String json = body instanceof String ? (String) body : gson.toJson(body);
        return request(path, headers, MediaType.APPLICATION_JSON).post(Entity.json(json));
    }

    public Response doDelete(String path, Map<String, Object> headers) {
        return request(path, headers, MediaType.APPLICATION_JSON).delete();
    }

    private Invocation.Builder request(String path, Map<String, Object> headers, String accept) {
        Invocation.Builder builder = client.target(host + path).request(accept).header(TOKEN_HEADER, token);
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }
}
