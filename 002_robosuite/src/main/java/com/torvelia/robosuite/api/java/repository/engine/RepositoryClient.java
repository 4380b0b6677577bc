package com.torvelia.robosuite.api.java.repository.engine;

import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.construct.Project;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.repository.construct.RobotSignature;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;

import java.io.FileNotFoundException;

/**
 * Defines the interface for a client to connect to the
 * repository.
 */
public interface RepositoryClient {
    
    /**
     * A heartbeat-type method.
     * @return The repository's reply.
     * @throws RepositoryClientException Unable to ping the
     * repository.
     */
    String pingRepository()
    throws RepositoryClientException;
    
    /**
     * Get a list of all projects in the repository.
     * @return The projects.
     * @throws RepositoryClientException An error occurred in the
     * API or client.
     */
    Project[] getProjects()
    throws RepositoryClientException;
    
    /**
     * Get a list of robots in the given project.
     * @param projectName The project.
     * @return The robots.
     * @throws RepositoryClientException An error occurred in the
     * API or client.
     */
    Robot[] getRobotsInProject(String projectName)
    throws RepositoryClientException;
    
    /**
     * Get the signature for the given robot.
     * @param projectName The project.
     * @param robotName The robot.
     * @return The robot signature.
     * @throws RepositoryClientException An error occurred in
     * the API or client.
     */
    RobotSignature getRobotSignature(String projectName, String robotName)
    throws RepositoryClientException;
    
    /**
     * Save a robot in the repository.
     * @param projectName The name of the project to deploy to.
     * @param robotName The name of the robot to be deployed.
     * @param robotDefinition The robot definition.
     * @param failIfExists Fail if a robot with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    void deployRobot(String projectName, String robotName, byte[] robotDefinition, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException;
    
    /**
     * Save a type in the repository.
     * @param projectName The name of the project to deploy to.
     * @param typeName The name of the type to be deployed.
     * @param typeDefinition The type definition.
     * @param failIfExists Fail if a type with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    void deployType(String projectName, String typeName, byte[] typeDefinition, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException;

    /**
     * Save a snippet in the repository.
     * @param projectName The name of the project to deploy to.
     * @param snippetName The name of the snippet to be
     * deployed.
     * @param snippetDefinition The snippet definition.
     * @param failIfExists Fail if a snippet with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    void deploySnippet(String projectName, String snippetName, byte[] snippetDefinition, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException;

    /**
     * Save a resource in the repository.
     * @param projectName The name of the project to deploy to.
     * @param resourceName The name of the resource to be
     * deployed.
     * @param resourceDefinition The resource definition.
     * @param failIfExists Fail if a resource with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    void deployResource(String projectName, String resourceName, byte[] resourceDefinition, boolean failIfExists)
    throws FileAlreadyExistsException, RepositoryClientException;
 
    /**
     * Save a library in the repository.
     * @param projectName The name of the project to deploy to.
     * @param library The library definition.
     * @param failIfExists Fail if a library with the same name
     * already exists in this project.
     * @throws FileAlreadyExistsException A file with this name
     * already exists in this project.
     * @throws RepositoryClientException An error occurred on
     * the client or server.
     */
    void deployLibrary(String projectName, EmbeddedFileBasedRobotLibrary library, boolean failIfExists)
            throws FileAlreadyExistsException, RepositoryClientException;
    
    /**
     * Delete a robot from the repository.
     * @param projectName The name of the project to delete from.
     * @param robotName The name of the robot to be deleted.
     * @param silent Whether the deletion is silent.
     * @throws FileNotFoundException The robot could not be found.
     * @throws RepositoryClientException An error occurred.
     */
    void deleteRobot(String projectName, String robotName, boolean silent)
    throws RepositoryClientException, FileNotFoundException;
    
    /**
     * Delete a type from the repository.
     * @param projectName The name of the project to delete from.
     * @param typeName The name of the type to be deleted.
     * @param silent Whether the deletion is silent.
     * @throws FileNotFoundException The type could not be found.
     * @throws RepositoryClientException An error occurred.
     */
    void deleteType(String projectName, String typeName, boolean silent)
    throws RepositoryClientException, FileNotFoundException;

    /**
     * Delete a snippet from the repository.
     * @param projectName The name of the project to delete from.
     * @param snippetName The name of the snippet to be deleted.
     * @param silent Whether the deletion is silent.
     * @throws FileNotFoundException The snippet could not be found.
     * @throws RepositoryClientException An error occurred.
     */
    void deleteSnippet(String projectName, String snippetName, boolean silent)
    throws RepositoryClientException, FileNotFoundException;

    /**
     * Delete a resource from the repository.
     * @param projectName The name of the project to delete from.
     * @param resourceName The name of the resource to be deleted.
     * @param silent Whether the deletion is silent.
     * @throws FileNotFoundException The resource could not be found.
     * @throws RepositoryClientException An error occurred.
     */
    void deleteResource(String projectName, String resourceName, boolean silent)
    throws RepositoryClientException, FileNotFoundException;
    
    /**
     * Return all RoboServer clusters in the repository.
     * @return The RoboServer clusters.
     * @throws RepositoryClientException An error occurred.
     */
    Cluster[] getRoboServerClusters()
    throws RepositoryClientException;
}
