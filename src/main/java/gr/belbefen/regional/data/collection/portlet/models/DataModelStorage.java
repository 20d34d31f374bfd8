package gr.belbefen.regional.data.collection.portlet.models;

/**
 * A data model as it is stored at the rdb service: its XML definition with label, URI and version.
 */
public class DataModelStorage {

    private String label;
    private String uri;
    private String version;
    private String definition;
    private Domain domain;
    private UserReference createUser;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setCreateUser(UserReference createUser) {
        this.createUser = createUser;
    }
}
