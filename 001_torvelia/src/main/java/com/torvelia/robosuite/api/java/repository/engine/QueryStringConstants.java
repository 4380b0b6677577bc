package com.torvelia.robosuite.api.java.repository.engine;

/**
 * Repository client Http request parameters.
 */
public class QueryStringConstants {

    /**
     * The query parameter holding the format, either bytes or xml.
     */
    public static final String FORMAT = "format";

    public static final String FORMAT_BYTES = "bytes";

    public static final String FORMAT_XML = "xml";

    public static final String PROJECT_NAME = "projectName";

    public static final String OPERATION = "operation";

    public static final String FILE_NAME = "fileName";

    /**
     * the optional query parameter to indicate that the file should fail if it exists.
     */
    public static final String FAIL_IF_EXISTS = "failIfExists";

    @Deprecated
    public static final String OPERATION_DEPLOY_ROBOT = "deployRobot";

    @Deprecated
    public static final String OPERATION_DEPLOY_TYPE = "deployType";

    @Deprecated
    public static final String OPERATION_DEPLOY_SNIPPET = "deploySnippet";

    @Deprecated
    public static final String OPERATION_DEPLOY_RESOURCE = "deployResource";

    @Deprecated
    public static final String OPERATION_DEPLOY_LIBRARY = "deployLibrary";

    /**
     * Result codes. Only DEPLOYMENT_SUCCESSFUL marks success.
     */
    public static final String ERROR_FILE_ALREADY_EXISTS = "file-already-exists";

    public static final String ERROR_OBJECT_NAME_CONFLICT = "object-name-conflict";

    public static final String DEPLOYMENT_SUCCESSFUL = "deployment-successful";

    public static final String ERROR_GENERAL = "general-error";

    public static final String ERROR_FILE_NOT_FOUND = "file-not-found";

}
