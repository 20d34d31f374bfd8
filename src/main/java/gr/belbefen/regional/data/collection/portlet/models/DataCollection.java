/*
 * Holds the fields of a data collection for the rdb service; it has setters only, so its values
 * leave it through field-level serialisation, and SingletonHttpClient's Gson, for one, writes its
 * Date fields as epoch milliseconds.
 */
package gr.belbefen.regional.data.collection.portlet.models;

import java.util.Date;

/**
 * A data collection: a data model open for submissions between two dates, within a domain.
 */
public class DataCollection {

    private String label;
    private Date startDate;
    private Date endDate;
    /**
     * Being a primitive, an unset status is 0, while the unset reference fields stay null.
     */
    private int status;
    private DataModel dataModel;
    private Domain domain;
    private UserReference createUser;
    private UserReference updateUser;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setCreateUser(UserReference createUser) {
        this.createUser = createUser;
    }

    public void setUpdateUser(UserReference updateUser) {
        this.updateUser = updateUser;
    }
}
