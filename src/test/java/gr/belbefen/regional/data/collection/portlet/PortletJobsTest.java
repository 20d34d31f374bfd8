/*
 * Drives the portlet end to end: each test sends resource requests through PortalStandIn.serve,
 * which runs them in the portlet as john.doe in /gcube/devVO/devVRE by default, and the portlet
 * calls an RdbStandIn HTTP server whose URL the EndpointManager registry property supplies. Both
 * servers are static and started once, so collections, models and users made by one test remain
 * for the next; each test therefore makes its own items and checks them by id or label. Most
 * replies are a JSON object whose "result" field holds the service's JSON as a string, which
 * result and resultText unwrap, while failures come back as a JSON string message or as the
 * service's raw error body.
 */
package gr.belbefen.regional.data.collection.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gr.belbefen.bluebridge.endpoint.EndpointManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.gcube.common.portal.PortalContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.util.StreamUtils;

import standin.PortalStandIn;
import standin.PortalStandIn.Reply;
import standin.RdbStandIn;

/**
 * Runs each job through the portlet as the portal stand-in loads it, against the rdb stand-in.
 */
public class PortletJobsTest {

    /**
     * The key EndpointManager matches, "ServiceClass/ServiceName=", to which a comma-separated
     * list of URLs is appended.
     */
    private static final String RDB = "RegionalDataCollection/regional-data-collection-main-service=";

    /**
     * Shared by every test, with no reset between them, so nothing here may rely on the service
     * being empty.
     */
    private static RdbStandIn rdb;
    private static PortalStandIn portal;

    @BeforeClass
    public static void start() throws Exception {
        rdb = new RdbStandIn(0);
        portal = new PortalStandIn();
    }

    @AfterClass
    public static void stop() {
        // Clears the registry so that it does not outlive this class in the same JVM.
        rdb.stop();
        System.clearProperty(EndpointManager.REGISTRY);
    }

    /** The page registers the user on load, which points the shared client at the service. */
    @Before
    public void register() throws Exception {
        // Set again before each test because some tests replace or clear the registry and leave it
        // that way.
        System.setProperty(EndpointManager.REGISTRY, RDB + rdb.getEndpoint());
        // Any status other than 200 fails every test at this point, not just the registration
        // test.
        assertEquals(200, portal.serve("createUserAndDomainIfNotExist").status);
    }

    /** Another user, in another scope, registers from a session of its own. */
    private static void registerOtherUser() throws Exception {
        // PortalStandIn.withUser reads these properties on each request; a new user name also gets
        // a session of its own, so john.doe's session and its client settings are left as they
        // were.
        System.setProperty("portal.user", "jane.roe");
        System.setProperty("portal.scope", "/gcube/devVO/otherVRE");
        try {
            assertEquals(200, portal.serve("createUserAndDomainIfNotExist").status);
        } finally {
            // Cleared in finally so that later requests go out as john.doe again even when the
            // assertion fails.
            System.clearProperty("portal.user");
            System.clearProperty("portal.scope");
        }
    }

    /**
     * The body is a JSON object whose "result" is itself JSON text held in a string, so it is
     * parsed twice.
     */
    private static JsonElement result(Reply reply) {
        return JsonParser.parseString(resultText(reply));
    }

    private static String resultText(Reply reply) {
        return JsonParser.parseString(reply.body).getAsJsonObject().get("result").getAsString();
    }

    private static int id(Reply reply) {
        // Works only when the result is an object with a numeric "id".
        return result(reply).getAsJsonObject().get("id").getAsInt();
    }

    private static int addDataCollection(String label) throws Exception {
        // The dates are epoch milliseconds: 0 to 86400000 is the first day after the epoch. Model
        // id 1 is fixed and the test never creates it.
        return id(portal.serve("addDataCollection", "label=" + label, "openFrom=0", "openTo=86400000", "dataModelId=1"));
    }

    private static Reply importDSD() throws Exception {
        // catch.xml is read from the test classpath.
        String file = PortletJobsTest.class.getResource("/catch.xml").getPath();
        // The "@" prefix makes PortalStandIn upload catch.xml as the dataModelXMLFile part, while
        // dataModelImport goes as an ordinary parameter with the JSON part.
        return portal.serve("importDSD", "dataModelXMLFile=@" + file,
                "dataModelImport={\"name\":\"Catch\",\"version\":\"1.0\",\"uri\":\"urn:catch\"}");
    }

    /** Data providers submit to the service directly; the portlet only reads submissions. */
    private static int submit(int collectionId, String rows) throws IOException {
        // Plain concatenation, so the URL is only right when the endpoint ends in a slash.
        URL url = new URL(rdb.getEndpoint() + "dataCollections/" + collectionId + "/dataSubmissions");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(rows.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here when the service answers with an error status,
        // so a refused submission fails the test.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(StreamUtils.copyToString(in, StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsInt();
        }
    }

    @Test
    public void rendersHomeAndAnswersLocale() throws Exception {
        // PortalStandIn.render gives the view's bean name followed by the model map's toString.
        assertEquals("home {userLocale=en_US, username=john.doe}", portal.render().body);
        Reply locale = portal.serve("locale");
        assertEquals(200, locale.status);
        // The locale comes back as a bare JSON string, not wrapped in "result".
        assertEquals("\"en_US\"", locale.body);
    }

    @Test
    public void registersUserWithScopeAsDomain() throws Exception {
        JsonObject user = result(portal.serve("createUserAndDomainIfNotExist")).getAsJsonObject();
        assertEquals("john.doe", user.get("username").getAsString());
        assertEquals("John Doe", user.get("fullName").getAsString());
        // The portal scope from withUser becomes the user's domain label.
        assertEquals("/gcube/devVO/devVRE", user.getAsJsonObject("domain").get("label").getAsString());

        // Only the registration sends the e-mail, so its presence shows the whole user was stored.
        assertTrue(resultText(portal.serve("getAllVreUsers")).contains("\"email\":\"john.doe@example.org\""));
    }

    @Test
    public void managesDataCollections() throws Exception {
        int id = addDataCollection("Spring");
        // The new window runs from 86400000 to 172800000, which is day one to day two after the
        // epoch.
        JsonObject updated = result(portal.serve("updateDataCollection", "dataCollectionId=" + id, "label=Summer",
                "openFrom=86400000", "openTo=172800000", "dataModelId=1")).getAsJsonObject();
        assertEquals("Summer", updated.get("label").getAsString());
        // Read back as a number because dates travel as epoch milliseconds.
        assertEquals(86400000L, updated.get("startDate").getAsLong());
        // The update user is the session's user, not one taken from the request parameters.
        assertEquals("john.doe", updated.getAsJsonObject("updateUser").get("username").getAsString());
        assertTrue(resultText(portal.serve("getAllDataCollections")).contains("\"label\":\"Summer\""));

        assertEquals(204, portal.serve("deleteDataCollection", "id=" + id).status);
        Reply missing = portal.serve("deleteDataCollection", "id=" + id);
        // The second delete finds nothing, and the handler answers with a JSON string message
        // instead of the service's body.
        assertEquals(404, missing.status);
        assertTrue(JsonParser.parseString(missing.body).getAsString().contains("not found"));
        // The service refuses an id beyond its range; that status is relayed with the raw body.
        Reply notDeleted = portal.serve("deleteDataCollection", "id=4294967296");
        // 4294967296 is 2^32, well above Integer.MAX_VALUE, which is 2147483647.
        assertEquals(400, notDeleted.status);
        assertTrue(JsonParser.parseString(notDeleted.body).getAsJsonObject().has("error"));
        // A status that the handler does not treat as success is relayed with the raw body.
        Reply notUpdated = portal.serve("updateDataCollection", "dataCollectionId=" + id, "label=Autumn");
        // The collection was deleted above, so the service has no such id left to update.
        assertEquals(404, notUpdated.status);
        assertTrue(JsonParser.parseString(notUpdated.body).getAsJsonObject().has("error"));
    }

    @Test
    public void managesDataModels() throws Exception {
        // Registers a second user first, so the assertions below show that the stored domain and
        // creator come from john.doe's own session and not from the user who registered last.
        registerOtherUser();
        Reply imported = importDSD();
        // The uploaded metadata's uri is also at the top level of the reply, next to "result".
        assertEquals("urn:catch", JsonParser.parseString(imported.body).getAsJsonObject().get("uri").getAsString());
        JsonObject model = result(imported).getAsJsonObject();
        // The stored definition is the uploaded XML text.
        assertTrue(model.get("definition").getAsString().contains("<str:Codelist id=\"CL_SPECIES\""));
        assertEquals("/gcube/devVO/devVRE", model.getAsJsonObject("domain").get("label").getAsString());
        assertEquals("john.doe", model.getAsJsonObject("createUser").get("username").getAsString());
        int id = model.get("id").getAsInt();

        // jsonData carries only the fields to change.
        JsonObject updated = result(portal.serve("updateDataModel", "id=" + id, "jsonData={\"label\":\"Catches\"}")).getAsJsonObject();
        assertEquals("Catches", updated.get("label").getAsString());
        assertTrue(resultText(portal.serve("getAllDataModels")).contains("\"label\":\"Catches\""));

        assertEquals(204, portal.serve("deleteDataModel", "id=" + id).status);
        Reply missing = portal.serve("deleteDataModel", "id=" + id);
        assertEquals(404, missing.status);
        // As with collections, a second delete gives 404 and a JSON string message.
        assertTrue(JsonParser.parseString(missing.body).getAsString().contains("not found"));
    }

    @Test
    public void readsColumnsAndCodelistsOfDefinition() throws Exception {
        // Every test imports its own copy of the model, so ids differ from test to test and
        // constraints do not carry over.
        int id = id(importDSD());
        assertEquals("[\"SPECIES TYPE.CODE\",\"TIME_PERIOD\",\"OBS_VALUE\"]", resultText(portal.serve("getColumnsOfDataModel", "id=" + id)));
        // fieldId must match the column name exactly, as listed above.
        assertEquals("[\"SARDINE\",\"ANCHOVY\"]",
                resultText(portal.serve("getCodelistFieldsForDataModel", "id=" + id, "fieldId=SPECIES TYPE.CODE")));
        // A name that is only part of a column name does not match and gives 404.
        assertEquals(404, portal.serve("getCodelistFieldsForDataModel", "id=" + id, "fieldId=SPECIES").status);
    }

    @Test
    public void managesConstraints() throws Exception {
        int model = id(importDSD());
        Reply added = portal.serve("addNewConstraint", "dataModelId=" + model, "jsonData={\"field\":\"OBS_VALUE\",\"min\":0}");
        // Creation answers 201, not 200.
        assertEquals(201, added.status);
        int id = id(added);
        JsonObject edited = result(portal.serve("editConstraints", "dataModelId=" + model, "constraintId=" + id,
                "jsonData={\"field\":\"OBS_VALUE\",\"max\":9}")).getAsJsonObject();
        assertEquals(9, edited.get("max").getAsInt());
        // Exactly one, since this model was imported in this test.
        assertEquals(1, result(portal.serve("getConstraintsByDataModelId", "id=" + model)).getAsJsonArray().size());

        assertEquals(204, portal.serve("deleteConstraint", "dataModelId=" + model, "constraintId=" + id).status);
        // The constraint deleted above can no longer be edited.
        assertEquals(404, portal.serve("editConstraints", "dataModelId=" + model, "constraintId=" + id, "jsonData={}").status);
        // The service refuses a constraint that is not JSON; its status is relayed with the raw body.
        Reply refused = portal.serve("addNewConstraint", "dataModelId=" + model, "jsonData=min 0");
        assertEquals(400, refused.status);
        assertTrue(JsonParser.parseString(refused.body).getAsJsonObject().has("error"));
    }

    @Test
    public void readsSubmissionsAndTheirData() throws Exception {
        // A new collection, so its submission count starts at zero whatever earlier tests did.
        int collection = addDataCollection("Catches");
        int first = submit(collection, "[{\"SPECIES\":\"SARDINE\",\"OBS_VALUE\":3}]");
        submit(collection, "[{\"SPECIES\":\"ANCHOVY\",\"OBS_VALUE\":5}]");

        JsonArray submissions = result(portal.serve("getDataSubmissions", "collectionId=" + collection)).getAsJsonArray();
        assertEquals(2, submissions.size());
        // A new submission starts with status 0.
        assertEquals(0, submissions.get(0).getAsJsonObject().get("status").getAsInt());

        assertEquals("[{\"SPECIES\":\"SARDINE\",\"OBS_VALUE\":3}]", resultText(portal.serve("getDataOfDataSubmissions", "id=" + first)));
        // The CSV header comes from the row keys, followed by one line for each row.
        assertEquals("SPECIES,OBS_VALUE\nSARDINE,3\n", resultText(portal.serve("getDataOfDataSubmissions", "id=" + first, "csv=true")));
        assertEquals(2, result(portal.serve("getDataOfDatacolletionAllDataSubmissions", "id=" + collection)).getAsJsonArray().size());
        // The rows of all submissions come in the order they were submitted, under one header.
        assertEquals("SPECIES,OBS_VALUE\nSARDINE,3\nANCHOVY,5\n",
                resultText(portal.serve("getDataOfDatacolletionAllDataSubmissions", "id=" + collection, "csv=true")));

        // The parameter name is sent spelled exactly as written here.
        JsonObject accepted = result(portal.serve("setDataSubmissionStatus", "id=" + first, "dataSumissionStatus=2")).getAsJsonObject();
        assertEquals(2, accepted.get("status").getAsInt());
        // Re-reads the list to show that the new status was stored, not only echoed back.
        assertTrue(resultText(portal.serve("getDataSubmissions", "collectionId=" + collection)).contains("\"status\":2"));
    }

    @Test
    public void importsCollectionToTabularDataManager() throws Exception {
        int collection = addDataCollection("Import");
        // One submission holding two rows, hence the row count of 2 below.
        submit(collection, "[{\"OBS_VALUE\":1},{\"OBS_VALUE\":2}]");
        // Another user registers between the submission and the import; the import must still
        // carry john.doe's scope, token and host.
        registerOtherUser();
        JsonObject imported = result(portal.serve("importDataCollectionToTabMan", "id=" + collection, "data={}")).getAsJsonObject();
        assertEquals(collection, imported.get("dataCollectionId").getAsInt());
        assertEquals(2, imported.get("rows").getAsInt());
        assertEquals("/gcube/devVO/devVRE", imported.get("scope").getAsString());
        // The token is the one PortalContext derives for john.doe in devVRE.
        assertEquals(PortalContext.getConfiguration().getCurrentUserToken("/gcube/devVO/devVRE", "john.doe"), imported.get("token").getAsString());
        assertEquals(rdb.getEndpoint(), imported.get("host").getAsString());
    }

    @Test
    public void answersFailedToContactWhenServiceIsUnreachableOrUndiscovered() throws Exception {
        // Started then stopped, so its URL has no server listening on it.
        RdbStandIn gone = new RdbStandIn(0);
        gone.stop();
        // Three cases: the key points at the stopped server, so the connection is refused; the key
        // is missing, so nothing is discovered; there is no registry at all, so discovery throws.
        String[] registries = { RDB + gone.getEndpoint(), "Other/service=" + rdb.getEndpoint(), null };
        for (String registry : registries) {
            if (registry == null)
                System.clearProperty(EndpointManager.REGISTRY);
            else
                System.setProperty(EndpointManager.REGISTRY, registry);
            Reply reply = portal.serve("createUserAndDomainIfNotExist");
            // The registry string is the assertion message so that a failure shows which case
            // broke; the third case prints "null".
            assertEquals(registry, 500, reply.status);
            assertEquals("Failed to contact server. Maybe server is offline", JsonParser.parseString(reply.body).getAsString());
        }
    }

    @Test
    public void discoversFirstEndpointForCallersScope() throws Exception {
        // Three URLs are listed, and the service's is the second; which one is chosen depends on
        // how the controller filters and picks from EndpointManager's list, which keeps only URLs
        // that end in the profile's suffix.
        System.setProperty(EndpointManager.REGISTRY, RDB + "http://127.0.0.1:1/rdb," + rdb.getEndpoint() + ",http://127.0.0.1:2/");
        // Gives a bare request the user, scope and session without serving it.
        MockResourceRequest request = portal.withUser(new MockResourceRequest());
        assertEquals(rdb.getEndpoint(), portal.getBean(UserController.class).discoverService(request));
        // discoverService also records the caller's scope in the static BaseController.scope.
        assertEquals("/gcube/devVO/devVRE", BaseController.scope);
    }
}
