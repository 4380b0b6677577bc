package com.torvelia.robosuite.api.java.repository.engine;

import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryDTD;
import com.torvelia.robosuite.api.java.rql.engine.remote.StartupCheck;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.NTUserPrincipal;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * HTTP(S) implementation of the RepositoryClient
 */
class RepositoryClientImpl extends AbstractRepositoryClient {

    private static final Debug _DEBUG = Debug.getDebug(RepositoryClientImpl.class);
    /**
     * Sent as the User-agent header on every ping and POST.
     */
    public static final String USER_AGENT = "RepositoryClient Java";

    /**
     * Applied to every request; it holds the proxy route when a proxy is configured and is
     * otherwise empty.
     */
    private HttpParams _httpParams;

    /**
     * the URL of the repository server
     */
    protected String _url;

    /**
     * the username for logging into the server
     */
    protected String _userName;

    /**
     * the password for logging into the server
     */
    protected String _password;

    /**
     * The client used to connect to the server
     */
    protected DefaultHttpClient _httpClient;

    /**
     * thread and invocation specific context for running commands.
     */
    protected HttpContext _httpContext;

    /**
     * Query string split off the URL when it carries a DesignStudio id, and appended again to each
     * RepositoryAPI request; null when absent.
     */
    protected String _designStudioId = null;

    /**
     * Initializes object
     *
     * @param url                      the URL of the repository server (including path)
     * @param userName                 the name of the user to log into the repository server
     * @param password                 the password to log into the repository server
     * @param proxyServerConfiguration configuration of the proxy server, or null for none
     * @throws RepositoryClientException if the URL is not http or https or the client could not be configured
     */
    public RepositoryClientImpl(
        String url,
        String userName,
        String password,
        ProxyServerConfiguration proxyServerConfiguration
    )
        throws RepositoryClientException {

        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            throw new RepositoryClientException("URL must start with http or https");
        }

        StartupCheck.verifyRepositoryRequirements();

        //check for commons-ssl if we're making ssl requests
        if (url.toLowerCase().startsWith("https")) {
            StartupCheck.verifyCOMMONS_SSL_FOUND();
        }

        //check if the URL contains a DesignStudio id
        if (url.contains("?") && url.contains("?t")&&url.contains("&k")) {
            StringTokenizer st = new StringTokenizer(url,"?");
            url = st.nextToken();
            _designStudioId = st.nextToken();
        }
        _url = url;

        if (!_url.endsWith("/")) {_url = _url + "/";}
        _userName = userName;
        _password = password;
        // Runs last because the server credentials read _userName and _password and are scoped to
        // the normalised _url.
        configureHttpClient(proxyServerConfiguration);
    }

    /**
     * Configure the HttpClient
     */
    protected void configureHttpClient(ProxyServerConfiguration proxyConf) throws RepositoryClientException {

        // One context serves every request, so anything stored in it, like the user token below,
        // applies to all calls.
        _httpContext = new BasicHttpContext();

        try {
            // verifies the server certificate and host name with the platform defaults
            SSLSocketFactory protocolSocketFactory = SSLSocketFactory.getSocketFactory();

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager();
            // Replaces the manager's default https scheme so HTTPS connections use the socket
            // factory above; URLs without a port go to 443.
            cm.getSchemeRegistry().register(new Scheme("https", 443, protocolSocketFactory));
            
            _httpClient = new DefaultHttpClient(cm);

            //set up the proxy server
            _httpParams = new BasicHttpParams();
            // Without a proxy configuration _httpParams stays empty and requests connect directly.
            if (proxyConf != null) {

                //set up the authentication for the proxy server
                AuthScope ntlmAuthScope = new AuthScope(
                    proxyConf.getProxyHost(),proxyConf.getProxyPort(),AuthScope.ANY_REALM,AuthScope.ANY_SCHEME);

                // An empty proxy user means the proxy is used without credentials; the proxy route
                // is still set below.
                if (!"".equals(proxyConf.getProxyUser())) {
                    //NT credentials for the proxy user, optionally prefixed with domain and workstation
                    NTCredentials ntCredentials = RepositoryClientImpl.createNTCredentials(proxyConf.getProxyUser(), proxyConf.getProxyPassword());
                    _httpClient.getCredentialsProvider().setCredentials(ntlmAuthScope, ntCredentials);

                    // The principal is stored as the user token in the shared context, so pooled
                    // connections authenticated as this user can be matched and reused.
                    _httpContext.setAttribute("http.user-token",new NTUserPrincipal(ntCredentials.getDomain(),ntCredentials.getUserName()));
                }

                //set the proxy server
                HttpHost proxy = new HttpHost(proxyConf.getProxyHost(), proxyConf.getProxyPort());
                _httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }

            // Server credentials are set only when both name and password are non-empty; otherwise
            // requests go out without them.
            if (_userName != null && _password != null && _userName.length() > 0 && _password.length() > 0) {
                _httpClient.getCredentialsProvider().setCredentials(
                    getAuthScope(),
                    new UsernamePasswordCredentials(_userName, _password)
                );
            }
        } catch (Exception e) {
            // Any setup failure ends here, including the IllegalArgumentException for a badly
            // formed proxy user name.
            throw new RepositoryClientException("Could not create socket factory", e);
        }
    }

    /**
     * Gets the auth scope of this url
     *
     * @return the auth scope
     * @throws RepositoryClientException if it wasn't possible to create the auth scope
     */
    private AuthScope getAuthScope() throws RepositoryClientException {
        try {
            URL url = new URL(_url);
            // url.getPort() is -1 when the URL has no explicit port, which AuthScope treats as any
            // port, so the credentials then match on host alone.
            return new AuthScope(
                url.getHost(),
                url.getPort(),
                AuthScope.ANY_REALM,
                AuthScope.ANY_SCHEME
            );
        } catch (MalformedURLException e) {
            throw new RepositoryClientException("Malformed URL " + e.getMessage());
        }
    }

    /**
     * helper method to create the NTCredentials
     * based on the username format including the domain
     *
     * @throws IllegalArgumentException if the user name is not <username>, <domain>\<username>,
     *                                  <domain>\<workstationname>\<username> or
     *                                  <domain>\<workstationname>\<username>\<lmcompatibilitylevel>
     * @param username the username
     * @param password the password
     * @return The newly created NTCredentials.
     */
    private static NTCredentials createNTCredentials(String username, String password) throws IllegalArgumentException {
        NTCredentials ntCredentials;
        String[] splitUserName = username.split("\\\\"); // The string is "domain\\username"
        if (splitUserName.length == 1) { // the user entered only the user name..
            // Empty strings stand for no workstation and no domain.
            ntCredentials = new NTCredentials(splitUserName[0], password, "", "");
        } else if (splitUserName.length == 2 ) { // we have domain\\username
            ntCredentials = new NTCredentials(splitUserName[1], password, "", splitUserName[0]);
        } else if (splitUserName.length == 3) {
            ntCredentials = new NTCredentials(splitUserName[2], password, splitUserName[1], splitUserName[0]);
        } else if (splitUserName.length == 4) {
            //if they specify lmcompatibilitylevel, test whether it's a single integer
            try {
                // The level is only checked to be an integer; it is not passed on to the
                // credentials.
                Integer.parseInt(splitUserName[3].trim());
            } catch (Exception e) {
                throw new IllegalArgumentException("Unrecognized lm compatibility level: " + splitUserName[3] + ".");
            }

            //if it's a single integer, assume format is "domain\workstationname\\username\lmcompatibilitylevel"
            ntCredentials = new NTCredentials(splitUserName[2], password, splitUserName[1], splitUserName[0]);
        } else {
            // Five or more parts, i.e. more than three backslashes, end here.
            throw new IllegalArgumentException(
		"The username must be supplied as 'username', 'domain\\username', or 'domain\\workstationname\\username' and are not "
		+"allowed to contain other \\'s."
	    );
        }
        return ntCredentials;
    }

    /**
     * {@inheritDoc}
     */
    public String pingRepository() throws RepositoryClientException {

        HttpGet getMethod = new HttpGet(_url + "Ping");
        try {
            getMethod.setHeader("User-agent", USER_AGENT);
            getMethod.setParams(_httpParams);

            HttpResponse response = _httpClient.execute(getMethod,new BasicHttpContext(_httpContext));
            // Success returns null; any other status returns a message taken from the response
            // body.
            if (response.getStatusLine().getStatusCode() == 200) {
                return null;
            } else {
                InputStream stream = response.getEntity().getContent();

                // Debug logging reads the stream to the end, so it is replaced with a buffered
                // copy for the read below.
                if (_DEBUG.isOn()) {
                    ByteArrayOutputStream out = StreamUtil.readStream(stream);
                    _DEBUG.log("doSend: response\n " + out.toString("UTF-8") + "\n");
                    stream = new ByteArrayInputStream(out.toByteArray());
                }

                ByteArrayOutputStream out = StreamUtil.readStream(stream);
                String body = out.toString("UTF-8");
                // Example: "<html><body>Down</body></html>" returns "Down"; a body lacking either
                // tag, or with them out of order, gives "Unknown error".
                int start = body.indexOf("<body>");
                if (start != -1) {
                    start += "<body>".length();
                }
                int end = body.indexOf("</body>");
                if (start == -1 || end == -1 || start >= end) {
                    return "Unknown error";
                } else {
                    return body.substring(start, end);
                }
            }
        } catch (IOException e) {
            throw new RepositoryClientException(e);
        } finally {
            // Aborting on every path releases the connection even when the response entity was
            // never read.
            getMethod.abort();
        }
    }

    @Override
    protected Document sendXML(Document requestDocument) throws RepositoryClientException {

        try {
            StringBuffer url = new StringBuffer(_url);

            url.append("secure/RepositoryAPI");
            // The DesignStudio id goes back as the query string, e.g.
            // ".../secure/RepositoryAPI?t=1&k=2".
            if (_designStudioId != null) {
                url.append("?").append(_designStudioId);
            }

            // The request document must carry a doctype; both of its ids are copied into the
            // serialised output.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            // The identity transform does not write the doctype, so it is set explicitly from the request document.
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, requestDocument.getDoctype().getPublicId());
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, requestDocument.getDoctype().getSystemId());

            DOMSource source = new DOMSource(requestDocument);
            StringWriter writer = new StringWriter(1024);
            StreamResult result = new StreamResult(writer);

            transformer.transform(source, result);
            
            String xml = writer.toString();

            _DEBUG.log("Sending: " + xml);

            // The XML is sent as UTF-8 bytes and only a text/xml response is accepted.
            return doSend(
                url.toString(),
                xml.getBytes("UTF-8"),
                "text/xml");

        } catch (Exception e) {
            // Any failure, from serialising to parsing the response, is wrapped in a
            // RepositoryClientException.
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Posts the bytes and parses the reply, which must declare the latest DTD by both public and
     * system id or the client resolver rejects it.
     */
    private Document doSend(String url, byte[] bytes, String expectedContentType) throws RepositoryClientException {
        HttpPost postMethod = new HttpPost(url);

        try {
            postMethod.setEntity(new ByteArrayEntity(bytes));
            postMethod.setParams(_httpParams);
            HttpResponse response = doSend(postMethod, "text/xml");
            validateResponse(response, expectedContentType);

            InputStream stream = response.getEntity().getContent();

            // Same buffering as in pingRepository, so the logged body can still be parsed.
            if (_DEBUG.isOn()) {
                ByteArrayOutputStream out = StreamUtil.readStream(stream);
                _DEBUG.log("doSend: response\n " + out.toString("UTF-8") + "\n");
                stream = new ByteArrayInputStream(out.toByteArray());
            }
            return DOMUtil.parseDocument(new InputSource(stream), RepositoryDTD.CLIENT_ENTITY_RESOLVER);
        } catch (IOException e) {
            throw new RepositoryClientException(e);
        } finally {
            // Runs after parsing, by which point the response stream has been read.
            postMethod.abort();
        }

    }

    /**
     * Checks to make sure the response is ok: an accepted status code and,
     * if one is expected, the expected content type.
     *
     * @throws RepositoryClientException if the server rejected the request,
     *                                   responded with an error or with
     *                                   content of another type
     */
    private void validateResponse(HttpResponse response, String expectedResponse) throws RepositoryClientException {

        int statusCode = response.getStatusLine().getStatusCode();

        // 401 and 403 report only the server's reason phrase.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new RepositoryClientException(response.getStatusLine().getReasonPhrase());
        } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
            throw new RepositoryClientException(response.getStatusLine().getReasonPhrase());
        } else if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
            // 304 returns before the content-type check, so a reply without a body passes.
            return;
        } else if (statusCode != HttpStatus.SC_OK) {
            // A non-200 status with this header means the server failed at startup; its first
            // value becomes the message.
            Header[] headers = response.getHeaders("X-bootstrap-exception");
            if (headers != null && headers.length > 0) {
                throw new RepositoryClientException("ManagementConsole failed to start: " + headers[0].getValue());
            }
            throw new RepositoryClientException("Repository responded with an error: " + response);
        }

        Header contentType = response.getFirstHeader(HTTP.CONTENT_TYPE);

        // Substring match on the lower-cased header value, so "text/xml; charset=UTF-8" satisfies
        // "text/xml"; the expected type itself must be lower case.
        if (expectedResponse != null && (contentType == null || !contentType.getValue().toLowerCase().contains(expectedResponse))) {
            throw new RepositoryClientException("Repository didn't respond with content of type " + expectedResponse);
        }
    }

    /**
     * Sets the user agent and shared params, executes with a per-request context backed by the
     * shared one and rejects bad statuses; aborting the request is left to the caller.
     */
    protected HttpResponse doSend(HttpPost postMethod, String expectedContentType) throws RepositoryClientException {
        try {
            postMethod.setHeader("User-agent", USER_AGENT);
            postMethod.setParams(_httpParams);
            HttpResponse response = _httpClient.execute(postMethod,new BasicHttpContext(_httpContext));
            validateResponse(response, expectedContentType);
            return response;
        } catch (IOException e) {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Returns the first header whose name equals name exactly (case-sensitive), or null when there
     * is none.
     */
    protected Header getHeader(HttpMessage httpRequest, String name) {
        HeaderIterator iterator = httpRequest.headerIterator();
        while(iterator.hasNext()) {
            Header header = iterator.nextHeader();
            if (name.equals(header.getName())) {
                return header;
            }
        }

        return null;
    }
}
