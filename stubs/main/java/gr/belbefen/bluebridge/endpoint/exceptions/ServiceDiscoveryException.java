// Stand-in for the service registry client's exception, which no registry serves.
package gr.belbefen.bluebridge.endpoint.exceptions;

public class ServiceDiscoveryException extends Exception {

    public ServiceDiscoveryException(String message) {
        super(message);
    }
}
