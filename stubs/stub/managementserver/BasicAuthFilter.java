/*
 * Compares the decoded Authorization value, read as UTF-8, exactly with user, colon and password.
 * The Basic scheme word is matched regardless of case; init and destroy do nothing.
 */
package stub.managementserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Basic authentication of the management server stand-in's one user: a request without the right
 * credentials gets 401 with WWW-Authenticate: Basic; one with them goes on, with the user name as
 * request attribute {@link #USER_ATTRIBUTE}.
 */
class BasicAuthFilter implements Filter {

    static final String USER_ATTRIBUTE = "stub.user";

    private final String user;
    private final String password;

    BasicAuthFilter(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String header = req.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            if (credentials.equals(user + ":" + password)) {
                req.setAttribute(USER_ATTRIBUTE, user);
                chain.doFilter(request, response);
                return;
            }
        }
        HttpServletResponse resp = (HttpServletResponse) response;
        resp.setHeader("WWW-Authenticate", "Basic realm=\"Management Console\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
