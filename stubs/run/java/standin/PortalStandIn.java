// Stand-in for Liferay Portal, the host program that loads this portlet, which is not rebuilt. It
// loads the portlet as portlet.xml declares it, backs the portal's static utilities that the
// portlet calls, puts the current user, scope and locale from its settings on each request, keeps
// one portlet session for each user, and serves the requests typed on standard input: "render" or
// "<resourceId> name=value ..." ("name=@path" uploads that file as that part).
package standin;

import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.model.User;
import com.liferay.portal.util.Portal;
import com.liferay.portal.util.PortalUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.Portlet;
import javax.portlet.PortletRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.gcube.common.portal.PortalContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.portlet.MockPortalContext;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletRequest;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.portlet.FrameworkPortlet;
import org.springframework.web.servlet.ViewRendererServlet;
import org.springframework.web.servlet.view.AbstractView;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalStandIn {

    private static final String HTTP_REQUEST = "standin.httpServletRequest";
    private static final String FILES = "standin.files";

    private final MockPortalContext portalContext = new MockPortalContext();
    private final MockPortletContext portletContext = new MockPortletContext("src/main/webapp", new FileSystemResourceLoader());
    private final Portlet portlet;
    private final Map<String, MockPortletSession> sessions = new HashMap<>();

    /** What the portal sends back for one request. */
    public static class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    private interface Handler {
        Object invoke(String method, Object[] args) throws Exception;
    }

    /** An implementation of the portal's interface that answers the methods the portlet calls. */
    @SuppressWarnings("unchecked")
    private static <T> T backed(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(PortalStandIn.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> handler.invoke(method.getName(), args));
    }

    public PortalStandIn() throws Exception {
        new PortalUtil().setPortal(backed(Portal.class, (method, args) -> {
            PortletRequest request = (PortletRequest) args[0];
            HttpServletRequest httpServletRequest = (HttpServletRequest) request.getAttribute(HTTP_REQUEST);
            switch (method) {
            case "getHttpServletRequest":
                return httpServletRequest;
            // Every method of this User answers the request's user name, whereas a Liferay User
            // gives each property, such as e-mail or full name, its own value.
            case "getUser":
                // The screen name is the user that withUser put on the request.
                return backed(User.class, (userMethod, userArgs) -> httpServletRequest.getAttribute(PortalContext.USERNAME));
            case "getUploadPortletRequest":
                Map<?, ?> files = (Map<?, ?>) request.getAttribute(FILES);
                // Any method other than getParameter and getFile answers the uploaded file's name,
                // unlike Liferay, where, for example, getContentType gives the part's content
                // type.
                return backed(UploadPortletRequest.class, (uploadMethod, part) -> uploadMethod.equals("getParameter")
                        ? request.getParameter((String) part[0])
                        : uploadMethod.equals("getFile") ? files.get(part[0]) : ((File) files.get(part[0])).getName());
            // Any other Portal method throws UnsupportedOperationException, whereas Liferay's
            // portal implements them all.
            default:
                throw new UnsupportedOperationException(method);
            }
        }));
        // Every JSONFactory method returns a new empty JSONObjectImpl whatever its arguments, so
        // parsing a string or creating an array still yields an empty object, unlike Liferay's
        // factory.
        new JSONFactoryUtil().setJSONFactory(backed(JSONFactory.class, (method, args) -> new JSONObjectImpl()));

        // The first portlet that portlet.xml declares, with its init parameters.
        Element declared = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(portletContext.getResourceAsStream("/WEB-INF/portlet.xml")).getElementsByTagName("portlet").item(0);
        // Only the first declared portlet is loaded, whereas Liferay deploys each portlet that
        // portlet.xml declares.
        MockPortletConfig config = new MockPortletConfig(portletContext, text(declared, "portlet-name"));
        NodeList parameters = declared.getElementsByTagName("init-param");
        for (int i = 0; i < parameters.getLength(); i++) {
            Element parameter = (Element) parameters.item(i);
            config.addInitParameter(text(parameter, "name"), text(parameter, "value"));
        }
        portlet = (Portlet) Class.forName(text(declared, "portlet-class")).newInstance();
        portlet.init(config);
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    private static String setting(String name, String otherwise) {
        return System.getProperty(name, otherwise);
    }

    /**
     * Puts the current user, scope and locale, and that user's session, where the portal's request
     * carries them.
     */
    public <R extends MockPortletRequest> R withUser(R request) {
        Locale locale = StringUtils.parseLocaleString(setting("portal.locale", "en_US"));
        String user = setting("portal.user", "john.doe");
        MockHttpServletRequest httpServletRequest = new MockHttpServletRequest();
        httpServletRequest.addPreferredLocale(locale);
        httpServletRequest.setAttribute(PortalContext.SCOPE, setting("portal.scope", "/gcube/devVO/devVRE"));
        httpServletRequest.setAttribute(PortalContext.USERNAME, user);
        httpServletRequest.setAttribute(PortalContext.EMAIL, setting("portal.email", "john.doe@example.org"));
        httpServletRequest.setAttribute(PortalContext.FULLNAME, setting("portal.fullname", "John Doe"));
        request.addPreferredLocale(locale);
        request.setAttribute(HTTP_REQUEST, httpServletRequest);
        // Each user name has one session shared by all that user's requests, whereas Liferay keeps
        // a session for each browser session.
        request.setSession(sessions.computeIfAbsent(user, name -> new MockPortletSession(portletContext)));
        return request;
    }

    /** A bean of the portlet's own Spring context. */
    public <T> T getBean(Class<T> type) {
        return ((FrameworkPortlet) portlet).getPortletApplicationContext().getBean(type);
    }

    /** The view's name and its model. */
    public Reply render() throws Exception {
        MockRenderRequest request = withUser(new MockRenderRequest(portalContext, portletContext));
        portlet.render(request, new MockRenderResponse());
        AbstractView view = (AbstractView) request.getAttribute(ViewRendererServlet.VIEW_ATTRIBUTE);
        return new Reply(200, view.getBeanName() + " " + request.getAttribute(ViewRendererServlet.MODEL_ATTRIBUTE));
    }

    /** Each parameter is "name=value", or "name=@path" for an uploaded file. */
    public Reply serve(String resourceId, String... parameters) throws Exception {
        MockResourceRequest request = withUser(new MockResourceRequest(portalContext, portletContext));
        request.setResourceID(resourceId);
        Map<String, File> files = new HashMap<>();
        for (String parameter : parameters) {
            String name = parameter.substring(0, parameter.indexOf('='));
            String value = parameter.substring(name.length() + 1);
            if (value.startsWith("@"))
                files.put(name, new File(value.substring(1)));
            else
                request.addParameter(name, value);
        }
        request.setAttribute(FILES, files);
        MockResourceResponse response = new MockResourceResponse();
        ((ResourceServingPortlet) portlet).serveResource(request, response);
        // A handler that sets no status leaves the portal's own 200.
        String status = response.getProperty(ResourceResponse.HTTP_STATUS_CODE);
        return new Reply(status == null ? 200 : Integer.parseInt(status), response.getContentAsString());
    }

    public static void main(String[] args) throws Exception {
        PortalStandIn portal = new PortalStandIn();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("render"))
                    System.out.println(portal.render());
                else if (!words[0].isEmpty())
                    System.out.println(portal.serve(words[0], Arrays.copyOfRange(words, 1, words.length)));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
    }
}
