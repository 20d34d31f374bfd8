package gr.belbefen.regional.data.collection.portlet.models;

/**
 * A data model as a data collection refers to it: by its id at the rdb service.
 */
public class DataModel {

    private int id;

    public void setId(int id) {
        this.id = id;
    }
}
