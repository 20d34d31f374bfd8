package gr.belbefen.regional.data.collection.portlet.models;

/**
 * The JSON part of a data model upload, read by Gson.
 */
public class DataModelImport {

    private String name;
    private String version;
    private String uri;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getUri() {
        return uri;
    }
}
