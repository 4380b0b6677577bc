/*
 * Talks to a repository server over HTTP or HTTPS through one Apache HttpClient, which the
 * constructor builds and every later call reuses. The constructor checks the scheme, splits off an
 * optional query part and makes the base URL end with "/". It then sets up TLS, timeouts, an
 * optional proxy with NT credentials, and server credentials. pingRepository and getInfo send a
 * GET to "<base>Ping". sendXML serializes a DOM document, POSTs it to "<base>secure/RepositoryAPI"
 * and parses the XML reply, after validateResponse has turned a bad status or content type into an
 * exception.
 */
package com.torvelia.robosuite.api.java.repository.engine;

import com.torvelia.robosuite.api.java.repository.io.xml.RepositoryDTD;
import com.torvelia.robosuite.api.java.rql.engine.remote.StartupCheck;
import com.torvelia.robosuite.api.java.util.DOMUtil;
import com.torvelia.robosuite.api.java.util.Debug;
import com.torvelia.robosuite.api.java.util.StreamUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;
import com.thoughtworks.xstream.security.NoTypePermission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpHeaders;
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
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Access to the RoboSuite Repository via a HttpClient.
 */
class RepositoryClientImpl extends AbstractRepositoryClient {

    /**
     * When on, response bodies are read fully and logged before they are returned or parsed, so a
     * large reply is held in memory twice.
     */
    private static final Debug _DEBUG = Debug.getDebug(RepositoryClientImpl.class);

    /**
     * Used as both the connect timeout and the socket read timeout, in milliseconds, so each is 10
     * seconds.
     */
    private final static int _TIMEOUT_MILLIS = 10000;

    /**
     * Sent as the "User-agent" header on every ping and POST.
     */
    public static final String USER_AGENT = "RepositoryClient Java";

    /**
     * Set on each request rather than on the client; holds the two timeouts and, when a proxy is
     * configured, the default proxy route.
     */
    protected HttpParams _httpParams;

    /**
     * After the constructor this always ends in "/", so endpoint names such as "Ping" are appended
     * directly.
     */
    protected String _url;
    protected String _userName;
    protected String _password;

    protected DefaultHttpClient _httpClient;

    /**
     * Query text taken from the constructor URL; it is appended only to the API POST URL, never to
     * the Ping URL.
     */
    protected String _designStudioId = null;

    /**
     * Set only when a proxy is configured with a non-empty user; otherwise request contexts carry
     * no user token.
     */
    private NTUserPrincipal _principal;

    public RepositoryClientImpl(String url, String userName, String password,
                                ProxyServerConfiguration proxyServerConfiguration) throws RepositoryClientException {
        // The scheme check ignores case; a null url throws NullPointerException here before any
        // other check.
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            throw new RepositoryClientException("URL must start with http or https");
        }

        StartupCheck.verifyRepositoryRequirements();

        if (url.contains("?") && url.contains("?t") && url.contains("&k")) {
            StringTokenizer st = new StringTokenizer(url, "?");
            url = st.nextToken();
            _designStudioId = st.nextToken();
        }

        _url = url;
        if (!_url.endsWith("/")) _url += "/";
        _userName = userName;
        _password = password;

        // Must run after _url and the credentials are assigned, because getAuthScope reads _url
        // and the credential check reads _userName and _password.
        configureHttpClient(proxyServerConfiguration);
    }

    protected void configureHttpClient(ProxyServerConfiguration proxyConf) throws RepositoryClientException {
        try {
            // First set up client to trust all server certificates, including self signed ones:
            X509TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] xcs, String string) {
                }

                @Override
                public void checkServerTrusted(
                        java.security.cert.X509Certificate[] xcs, String string) {
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{tm}, null);
            SSLSocketFactory protocolSocketFactory = new SSLSocketFactory(ctx, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            // Then set up the connection manager
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager();
            // Registering under "https" replaces the connection manager's default https entry, so
            // HTTPS connections to port 443 by default use this factory.
            cm.getSchemeRegistry().register(
                    new Scheme("https", 443, protocolSocketFactory));
            _httpClient = new DefaultHttpClient(cm);

            _httpParams = new BasicHttpParams();
            // These keys are HttpClient 4's connect timeout and socket (read) timeout parameters.
            _httpParams.setParameter("http.connection.timeout", _TIMEOUT_MILLIS);
            _httpParams.setParameter("http.socket.timeout", _TIMEOUT_MILLIS);

            // Proxy
            if (proxyConf != null) {
                // Proxy credentials apply only to the proxy's host and port, for any realm and any
                // auth scheme.
                AuthScope ntlmAuthScope = new AuthScope(
                        proxyConf.getProxyHost(),
                        proxyConf.getProxyPort(),
                        AuthScope.ANY_REALM,
                        AuthScope.ANY_SCHEME);
                // Do not add proxy credentials if proxy user is an empty string
                if (!"".equals(proxyConf.getProxyUser())) {
                    NTCredentials ntCredentials = createNTCredentials(
                            proxyConf.getProxyUser(),
                            proxyConf.getProxyPassword());
                    _httpClient.getCredentialsProvider().setCredentials(ntlmAuthScope, ntCredentials);
                    // The same domain and user go into each request context as the user token, so
                    // the pool can match connections that carry this user's NTLM state.
                    _principal = new NTUserPrincipal(ntCredentials.getDomain(), ntCredentials.getUserName());
                }

                HttpHost proxy = new HttpHost(proxyConf.getProxyHost(), proxyConf.getProxyPort());
                // Stored in _httpParams, which each request receives, so every GET and POST is
                // routed through the proxy.
                _httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

                // Try ntlm, then digest, and then basic authentication
                _httpClient.getParams().setParameter("http.auth.proxy-scheme-pref", Arrays.asList("NTLM", "Digest", "Basic"));
            }
            // Do not add authentication options if user didn't set any
            if (!(_userName == null) && !(_password == null) && _userName.length() > 0 && _password.length() > 0)
                _httpClient.getCredentialsProvider().setCredentials(
                        getAuthScope(),
                        new UsernamePasswordCredentials(_userName, _password));
        } catch (Exception e) {
            // Any setup failure, including TLS context errors, surfaces as this one exception
            // type.
            throw new RepositoryClientException("Could not create socket factory", e);
        }

    }

    /**
     * URL.getPort() gives -1 when the URL has no explicit port, and AuthScope treats -1 as any
     * port.
     */
    private AuthScope getAuthScope() throws RepositoryClientException {
        try {
            URL url = new URL(_url);
            return new AuthScope(url.getHost(), url.getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
        } catch (MalformedURLException e) {
            throw new RepositoryClientException("Malformed URL " + e.getMessage());
        }
    }

    /**
     * Splits on backslash and maps parts to NTCredentials(user, password, workstation, domain):
     * "bob" gives domain ""; "CORP\bob" gives domain CORP; "CORP\WS1\bob" adds workstation WS1.
     * With four parts, as in "CORP\WS1\bob\3", the last must parse as an integer but is only
     * checked, not passed on.
     */
    private static NTCredentials createNTCredentials(String username, String password) throws IllegalArgumentException {
        String[] splitUserName = username.split("\\\\");
        if (splitUserName.length == 1) {
            return new NTCredentials(splitUserName[0], password, "", "");
        } else if (splitUserName.length == 2) {
            return new NTCredentials(splitUserName[1], password, "", splitUserName[0]);
        } else if (splitUserName.length == 3) {
            return new NTCredentials(splitUserName[2], password, splitUserName[1], splitUserName[0]);
        } else if (splitUserName.length == 4) {
            try {
                Integer.parseInt(splitUserName[3].trim());
            } catch (Exception e) {
                throw new IllegalArgumentException("Unrecognized lm compatibility level: " + splitUserName[3] + ".");
            }
            return new NTCredentials(splitUserName[2], password, splitUserName[1], splitUserName[0]);
        }

        // Reached for five or more parts.
        throw new IllegalArgumentException("The username must be supplied as 'username', 'domain\\username', or 'domain\\workstationname\\username' and are not allowed to contain other \\'s.");
    }

    /**
     * The body is buffered before the finally block aborts the request, so callers can still read
     * it after the connection is released.
     */
    private HttpResponse sendPing() throws RepositoryClientException {
        HttpGet getMethod = new HttpGet(_url + "Ping");
        try {
            getMethod.setHeader("User-agent", USER_AGENT);
            getMethod.setParams(_httpParams);
            HttpResponse response = _httpClient.execute(getMethod, prepareContext());
            if (response.getEntity() != null) response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } catch (IOException e) {
            throw new RepositoryClientException(e);
        } finally {
            // Runs after buffering, so a later read of the body uses the in-memory copy.
            getMethod.abort();
        }
    }

    /* Attaches the proxy principal, if any, as the user token of the request context. */
    protected HttpContext prepareContext() {
        // A fresh context per request keeps per-request state separate; only the proxy principal
        // is shared.
        HttpContext context = new BasicHttpContext();
        if (_principal != null) {
            context.setAttribute(ClientContext.USER_TOKEN, _principal);
        }
        return context;
    }

    /**
     * Reads the whole entity and decodes it as UTF-8. In debug mode the stream is read once to log
     * it, then replayed from the byte copy so the second read still sees the full body.
     */
    private String getContentFromResponse(HttpResponse response) throws RepositoryClientException {
        try {
            InputStream stream = response.getEntity().getContent();
            if (_DEBUG.isOn()) {
                ByteArrayOutputStream out = StreamUtil.readStream(stream);
                _DEBUG.log("doSend: response\n " + out.toString("UTF-8") + "\n");
                stream = new ByteArrayInputStream(out.toByteArray());
            }
            ByteArrayOutputStream out = StreamUtil.readStream(stream);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RepositoryClientException(e);
        }
    }

    @Override
    public String pingRepository() throws RepositoryClientException {
        HttpResponse response = sendPing();
        if (response.getStatusLine().getStatusCode() == 200) return null;
        String str = getContentFromResponse(response);
        int start = str.indexOf("<body>");
        int end = str.indexOf("</body>");
        if (start != -1 && end != -1 && start < end) {
            start += "<body>".length();
            return str.substring(start, end);
        } else {
            return "Unknown error";
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getInfo() throws RepositoryClientException {
        HttpResponse response = sendPing();
        if (response.getStatusLine().getStatusCode() == 200) {
            String str = getContentFromResponse(response);
            XStream xstream = new XStream(new Dom4JDriver());
            // Clears all permissions, then allows only String and Map types, so any other class
            // named in the XML makes fromXML throw.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.allowTypes(new Class[] { String.class });
            xstream.allowTypeHierarchy(Map.class);
            Object result = xstream.fromXML(str);
            if (result instanceof Map) {
                Map<Object, Object> map = (Map) result;
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String)) {
                        throw new RepositoryClientException("unable to parse response");
                    }
                }
                return (Map<String, String>) result;
            }
        }
        throw new RepositoryClientException("internal server error");
    }

    @Override
    protected Document sendXML(Document requestDocument) throws RepositoryClientException {
        try {
            StringBuilder url = new StringBuilder(_url);
            url.append("secure/RepositoryAPI");
            if (_designStudioId != null)  url.append("?").append(_designStudioId);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, requestDocument.getDoctype().getPublicId());
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, requestDocument.getDoctype().getSystemId());

            DOMSource source = new DOMSource(requestDocument);
            StringWriter writer = new StringWriter(1024);
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);

            String xml = writer.toString();
            _DEBUG.log("Sending: " + xml);

            return doSend(url.toString(), xml.getBytes(StandardCharsets.UTF_8), "text/xml");
        } catch (RepositoryClientException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryClientException(e);
        }
    }

    /**
     * Connection-level failures from the POST or validation are rewrapped as
     * RepositoryClientException; the reply body is parsed as a DOM document.
     */
    private Document doSend(String url, byte[] bytes, String expectedContentType) throws RepositoryClientException {
        HttpPost postMethod = new HttpPost(url);
        HttpResponse response;
        postMethod.setEntity(new ByteArrayEntity(bytes));
        postMethod.setParams(_httpParams);
        try {
            response = doSend(postMethod, "text/xml");
            validateResponse(response, expectedContentType);
        } catch (RepositoryConnectionException e) {
            throw new RepositoryClientException(e);
        }
        try {
            // The entity is not buffered here, so it must be read before the abort in the finally
            // block releases the connection.
            InputStream stream = response.getEntity().getContent();
            if (_DEBUG.isOn()) {
                ByteArrayOutputStream out = StreamUtil.readStream(stream);
                _DEBUG.log("doSend: response\n " + out.toString("UTF-8") + "\n");
                stream = new ByteArrayInputStream(out.toByteArray());
            }
            // The client entity resolver handles DTD references in the reply.
            return DOMUtil.parseDocument(new InputSource(stream), RepositoryDTD.CLIENT_ENTITY_RESOLVER);
        } catch (IOException e) {
            throw new RepositoryClientException(e.getMessage(), e);
        } finally {
            postMethod.abort();
        }
    }

    /**
     * 401 and 403 throw with the reason phrase and 304 returns with no content check. Any other
     * non-200 throws, preferring the X-bootstrap-exception header's value when present. A 200
     * passes if the Content-Type contains the expected type ignoring case, e.g. "text/xml;
     * charset=UTF-8" for "text/xml"; a null expected type skips this check.
     */
    private void validateResponse(HttpResponse response, String expectedResponse) throws RepositoryConnectionException {
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new RepositoryConnectionException(response.getStatusLine().getReasonPhrase());
        } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
            throw new RepositoryConnectionException(response.getStatusLine().getReasonPhrase());
        } else if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
            return;
        } else if (statusCode != HttpStatus.SC_OK) {
            Header[] headers = response.getHeaders("X-bootstrap-exception");
            if (headers != null && headers.length > 0) {
                throw new RepositoryConnectionException("ManagementConsole failed to start: " + headers[0].getValue());
            } else {
                throw new RepositoryConnectionException("Repository responded with an error: " + response);
            }
        } else {
            Header contentType = getHeader(response, HttpHeaders.CONTENT_TYPE);
            if (expectedResponse != null && (contentType == null || !contentType.getValue().toLowerCase().contains(expectedResponse))) {
                throw new RepositoryConnectionException("Repository didn't respond with content of type " + expectedResponse);
            }
        }
    }

    /**
     * Does not abort the request, so the caller owns the response and must release the connection.
     */
    protected HttpResponse doSend(HttpPost postMethod, String expectedContentType) throws RepositoryConnectionException {
        HttpResponse response;
        try {
            postMethod.setHeader("User-agent", USER_AGENT);
            postMethod.setParams(_httpParams);
            response = _httpClient.execute(postMethod, prepareContext());
            validateResponse(response, expectedContentType);
            return response;
        } catch (IOException e) {
            throw new RepositoryConnectionException(e.getMessage(), e);
        }
    }

    /**
     * Returns the first header whose name matches ignoring case, or null when none does.
     */
    protected Header getHeader(HttpMessage httpRequest, String name) {
        HeaderIterator iterator = httpRequest.headerIterator();
        while (iterator.hasNext()) {
            Header header = iterator.nextHeader();
            if (name.equalsIgnoreCase(header.getName()))
                return header;
        }
        return null;
    }

}
