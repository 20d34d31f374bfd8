package gr.belbefen.regional.data.collection.portlet.models;

/**
 * A data submission to a collection, as far as its status is set.
 */
public class DataSubmission {

    private Integer id;
    private Integer status;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
