// Stand-in for the service registry client's query profile, which no registry serves.
package gr.belbefen.bluebridge.endpoint;

public class ServiceProfile {

    private String serviceClass;
    private String serviceName;
    private String pathEndsWith;

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getPathEndsWith() {
        return pathEndsWith;
    }

    public void setPathEndsWith(String pathEndsWith) {
        this.pathEndsWith = pathEndsWith;
    }
}
