package com.torvelia.robosuite.api.java.repository.engine;

/**
 * Query string constants for the scriptable repository interface.
 */
public class QueryStringConstants {
    
    /**
     * The format of the response to return.
     */
    public static final String FORMAT = "format";
    
    /**
     * Return the file as bytes.
     */
    public static final String FORMAT_BYTES = "bytes";
    
    /**
     * Return the file as XML.
     */
    public static final String FORMAT_XML = "xml";
    
    /**
     * The project name.
     */
    public static final String PROJECT_NAME = "projectName";
    
    /**
     * The operation to perform.
     */
    public static final String OPERATION = "operation";
    
    /**
     * The file filename.
     */
    public static final String FILE_NAME = "fileName";
    
    /**
     * Fail if the file already exists.
     */
    public static final String FAIL_IF_EXISTS = "failIfExists";
    
    /**
     * The operation to deploy a robot.
     * @deprecated No longer used.
     */
    @Deprecated()
    public static final String OPERATION_DEPLOY_ROBOT = "deployRobot";
    
    /**
     * The operation to deploy a type.
     * @deprecated No longer used.
     */
    @Deprecated()
    public static final String OPERATION_DEPLOY_TYPE = "deployType";
    
    /**
     * The operation to deploy a snippet.
     * @deprecated No longer used.
     */
    @Deprecated()
    public static final String OPERATION_DEPLOY_SNIPPET = "deploySnippet";

    /**
     * The operation to deploy a resource.
     * @deprecated No longer used.
     */
    @Deprecated()
    public static final String OPERATION_DEPLOY_RESOURCE = "deployResource";
    
    /**
     * The operation to deploy a library.
     * @deprecated No longer used.
     */
    @Deprecated()
    public static final String OPERATION_DEPLOY_LIBRARY = "deployLibrary";
    
    /**
     * A file with the same name already exists.
     */
    public static final String ERROR_FILE_ALREADY_EXISTS = "file-already-exists";
    
    /**
     * The repository found a Project or File with the same logical name but a different internal ID.
     */
    public static final String ERROR_OBJECT_NAME_CONFLICT = "object-name-conflict";
    
    /**
     * The deployment was successful.
     */
    public static final String DEPLOYMENT_SUCCESSFUL = "deployment-successful";
    
    /**
     * A general error has occurred.
     */
    public static final String ERROR_GENERAL = "general-error";
}
