package gr.belbefen.regional.data.collection.portlet.models;

/**
 * The domain that an item belongs to; its label is the scope it was made in.
 */
public class Domain {

    private String label;

    public void setLabel(String label) {
        this.label = label;
    }
}
