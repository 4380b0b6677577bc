/*
 * Declares the client operations against a repository server: ping and info queries, project and
 * robot listings, folder inventories, and reading, updating, deploying, moving, renaming and
 * deleting files, plus RoboServer cluster management. Most write operations come in pairs, one of
 * which also takes an AdditionalInfo comment. Two static helpers convert between Message objects
 * and DOM documents and turn the checked RepositoryClientException into an unchecked one.
 */
package com.torvelia.robosuite.api.java.repository.engine;

import com.torvelia.robosuite.api.java.repository.construct.AdditionalInfo;
import com.torvelia.robosuite.api.java.repository.construct.Cluster;
import com.torvelia.robosuite.api.java.repository.construct.Project;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFile;
import com.torvelia.robosuite.api.java.repository.construct.RepositoryFolder;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;
import com.torvelia.robosuite.api.java.repository.construct.Robot;
import com.torvelia.robosuite.api.java.repository.construct.RobotSignature;
import com.torvelia.robosuite.api.java.repository.engine.messages.Message;
import com.torvelia.robosuite.api.java.rql.construct.EmbeddedFileBasedRobotLibrary;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Instances are obtained through RepositoryClientFactory, which loads an implementation class by
 * name.
 */
public interface RepositoryClient{
    String pingRepository() throws RepositoryClientException;
    Map<String,String> getInfo() throws RepositoryClientException;
    Project[] getProjects() throws RepositoryClientException;
    Project[] getProjectsByUser(String searchText, String searchBy)
            throws RepositoryClientException;
    Robot[] getRobotsInProject(String projectName) throws RepositoryClientException;
    Date getCurrentDate() throws RepositoryClientException;
    /**
     * Besides returning the bytes, this may throw FileMismatchWarningException, whose getBytes
     * holds a byte array, so a caller can catch it and still read that content.
     */
    byte[] getBytes(RepositoryFile file) throws FileMismatchWarningException, FileNotFoundException, RepositoryClientException;
    /**
     * The result is a RepositoryFolder tree, navigated through getSubFolders, getFiles and
     * getReferences on each node.
     */
    RepositoryFolder getProjectInventory(String projectName)
            throws FileNotFoundException, RepositoryClientException;
    RepositoryFolder getFolderInventory(String projectName, String folderPath)
            throws FileNotFoundException, RepositoryClientException;
    /**
     * Narrows the inventory to one file, identified by folder path, name and RepositoryFile.Type,
     * yet still returns a RepositoryFolder.
     */
    RepositoryFolder getFileInventory(String projectName, String filePath, String fileName, RepositoryFile.Type type)
            throws FileNotFoundException, RepositoryClientException;
    RobotSignature getRobotSignature(String projectName, String robotFileName)
            throws RepositoryClientException;
    void updateFile(RepositoryFile file, byte[] bytes)
            throws FileNotFoundException, RepositoryClientException;
	/**
	 * The overload adds an AdditionalInfo, whose only content is one comment string.
	 */
	void updateFile(RepositoryFile file, byte[] bytes, AdditionalInfo additionlInfo)
			throws FileNotFoundException, RepositoryClientException;
    /**
     * Each deploy method takes the project, the target path, the file's raw bytes and an
     * overwriteExisting flag, and declares FileAlreadyExistsException for an existing file.
     */
    void deployRobot(String projectName, String filePath, byte[] bytes, boolean overwriteExisting)
            throws FileAlreadyExistsException, RepositoryClientException;
	void deployRobot(String projectName, String filePath, byte[] bytes, boolean overwriteExisting, AdditionalInfo additionlInfo)
			throws FileAlreadyExistsException, RepositoryClientException;
    void deployType(String projectName, String filePath, byte[] bytes, boolean overwriteExisting)
            throws FileAlreadyExistsException, RepositoryClientException;
	void deployType(String projectName, String filePath, byte[] bytes, boolean overwriteExisting, AdditionalInfo additionlInfo)
			throws FileAlreadyExistsException, RepositoryClientException;
    void deploySnippet(String projectName, String filePath, byte[] bytes, boolean overwriteExisting)
            throws FileAlreadyExistsException, RepositoryClientException;
	void deploySnippet(String projectName, String filePath, byte[] bytes, boolean overwriteExisting, AdditionalInfo additionlInfo)
			throws FileAlreadyExistsException, RepositoryClientException;
    void deployResource(String projectName, String filePath, byte[] bytes, boolean overwriteExisting)
            throws FileAlreadyExistsException, RepositoryClientException;
	void deployResource(String projectName, String filePath, byte[] bytes, boolean overwriteExisting, AdditionalInfo additionlInfo)
			throws FileAlreadyExistsException, RepositoryClientException;
    void deployConnector(String projectName, String filePath, byte[] bytes, boolean overwriteExisting)
            throws FileAlreadyExistsException, RepositoryClientException;
	void deployConnector(String projectName, String filePath, byte[] bytes, boolean overwriteExisting, AdditionalInfo additionlInfo)
			throws FileAlreadyExistsException, RepositoryClientException;
    /**
     * Unlike the other deploy methods, a library is addressed by pluginId and an
     * EmbeddedFileBasedRobotLibrary rather than by project, path and bytes.
     */
    void deployLibrary(String pluginId, EmbeddedFileBasedRobotLibrary library, boolean overwriteExisting)
            throws FileAlreadyExistsException, RepositoryClientException;
	void deployLibrary(String pluginId, EmbeddedFileBasedRobotLibrary library, boolean overwriteExisting, AdditionalInfo additionlInfo)
			throws FileAlreadyExistsException, RepositoryClientException;
    /**
     * The delete methods follow the deploy methods per file kind and take a createTrashBin flag
     * instead of overwriteExisting.
     */
    void deleteRobot(String projectName, String filePath,boolean createTrashBin)
            throws FileNotFoundException, RepositoryClientException;
	void deleteRobot(String projectName, String filePath,boolean createTrashBin, AdditionalInfo additionalInfo)
			throws FileNotFoundException, RepositoryClientException;
    void deleteType(String projectName, String filePath,boolean createTrashBin)
            throws FileNotFoundException, RepositoryClientException;
	void deleteType(String projectName, String filePath,boolean createTrashBin, AdditionalInfo additionalInfo)
			throws FileNotFoundException, RepositoryClientException;
    void deleteSnippet(String projectName, String filePath,boolean createTrashBin)
            throws FileNotFoundException, RepositoryClientException;
	void deleteSnippet(String projectName, String filePath,boolean createTrashBin, AdditionalInfo additionalInfo)
			throws FileNotFoundException, RepositoryClientException;
    void deleteResource(String projectName, String filePath,boolean createTrashBin)
            throws FileNotFoundException, RepositoryClientException;
	void deleteResource(String projectName, String filePath,boolean createTrashBin, AdditionalInfo additionalInfo)
			throws FileNotFoundException, RepositoryClientException;
    void deleteConnector(String projectName, String filePath,boolean createTrashBin)
            throws FileNotFoundException, RepositoryClientException;
	void deleteConnector(String projectName, String filePath,boolean createTrashBin, AdditionalInfo additionalInfo)
			throws FileNotFoundException, RepositoryClientException;
    /**
     * Works from a RepositoryFile, so project, folder and type come from the file object rather
     * than from separate arguments.
     */
    void deleteFile(RepositoryFile file)
            throws FileNotFoundException, RepositoryClientException;
	void deleteFile(RepositoryFile file, AdditionalInfo additionalInfo)
			throws FileNotFoundException, RepositoryClientException;
    Cluster[] getRoboServerClusters() throws RepositoryClientException;
    Cluster[] getRoboServerClusters(boolean includeDetails) throws RepositoryClientException;
    Cluster addRoboServer(String roboServerHost, int roboServerPort, String roboServerPassword)
            throws RepositoryClientException;
    Cluster addRoboServer(String roboServerHost, int roboServerPort, String roboServerPassword, boolean async)
            throws RepositoryClientException;
    void deleteRoboServer(String roboServerHost, RoboServer roboServer)
            throws RepositoryClientException;
	void deleteFolder(String projectName, String folderPath)
			throws FileNotFoundException, RepositoryClientException;
	void deleteFolder(String projectName, String folderPath, AdditionalInfo additionalInfo)
			throws FileNotFoundException, RepositoryClientException;

	/**
	 * @param target - The target folder into which the file will be moved.
	 */
	void moveFile(RepositoryFile file, String target)
			throws FileAlreadyExistsException, FileNotFoundException, RepositoryClientException;

	void renameRobot(RepositoryFile file, String name)
			throws FileAlreadyExistsException, FileNotFoundException, RepositoryClientException;

	Collection<Robot> getRobotsByTag(String projectName, String name) throws RepositoryClientException;

	/**
	 * Create a document from a message.
	 */
	static <T> Document createDocument(Message<T> message, T data) {
		try {
			return message.create(data);
		}
		catch (RepositoryClientException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parse a message from a document.
	 */
	static <T> T parseDocument(Message<T> message, Document document) {
		try {
			return message.read(document);
		}
		catch (RepositoryClientException e) {
			throw new RuntimeException(e);
		}
	}
    
}
