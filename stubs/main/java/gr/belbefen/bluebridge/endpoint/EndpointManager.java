// Stand-in for the infrastructure's service registry client, which no registry serves. The
// registry is the system property "bluebridge.endpoints", entries separated by ";", each
// "ServiceClass/ServiceName=url1,url2"; it answers the same for every scope.
package gr.belbefen.bluebridge.endpoint;

import gr.belbefen.bluebridge.endpoint.exceptions.ServiceDiscoveryException;

import java.util.ArrayList;
import java.util.List;

public class EndpointManager {

    public static final String REGISTRY = "bluebridge.endpoints";

    public List<String> getServiceEndpoints(String scope, ServiceProfile profile) throws ServiceDiscoveryException {
        String registry = System.getProperty(REGISTRY);
        if (registry == null)
            throw new ServiceDiscoveryException("No service registry is set for scope " + scope);
        String key = profile.getServiceClass() + "/" + profile.getServiceName() + "=";
        List<String> endpoints = new ArrayList<String>();
        for (String entry : registry.split(";")) {
            entry = entry.trim();
            if (!entry.startsWith(key))
                continue;
            for (String url : entry.substring(key.length()).split(",")) {
                url = url.trim();
                if (url.endsWith(profile.getPathEndsWith()))
                    endpoints.add(url);
            }
        }
        return endpoints;
    }
}
