package stub.managementserver;

import com.torvelia.robosuite.api.java.repository.construct.RepositoryFile;
import com.torvelia.robosuite.api.java.repository.construct.RoboServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The in-memory state of the management server stand-in (see {@link ManagementServerStandIn}):
 * projects with their folders and files, deployed libraries, and clusters of robot servers.
 * Folder paths are kept without leading or trailing slash, the top folder being "". Callers lock
 * the instance around each operation.
 */
public class RepositoryState {

    /** One stored file: its bytes and what the repository tells about it. */
    public static class StoredFile {
        final String folder;
        String name;
        final RepositoryFile.Type type;
        byte[] bytes;
        String checksum;
        Date lastModified;
        String modifiedBy;
        int version;
        final Set<String> tags = new TreeSet<>();

        StoredFile(String folder, String name, RepositoryFile.Type type) {
            this.folder = folder;
            this.name = name;
            this.type = type;
        }

        void setBytes(byte[] newBytes, String user) {
            bytes = newBytes;
            checksum = DigestUtils.sha1Hex(newBytes);
            lastModified = new Date();
            modifiedBy = user;
            version++;
        }

        /** The path inside the project, as deploys and deletes name it: "folder/name". */
        String path() {
            return folder.isEmpty() ? name : folder + "/" + name;
        }
    }

    public static class StoredProject {
        final String name;
        /** Every folder, "" included; a folder's parents are always present. */
        final Set<String> folders = new TreeSet<>();
        /** Keyed by path() */
        final Map<String, StoredFile> files = new TreeMap<>();
        /** user name to roles */
        final Map<String, Set<String>> members = new LinkedHashMap<>();

        StoredProject(String name) {
            this.name = name;
            folders.add("");
        }

        void addFolder(String path) {
            for (String p = path; !p.isEmpty(); p = parentOf(p)) folders.add(p);
        }

        List<StoredFile> filesIn(String folder) {
            List<StoredFile> result = new ArrayList<>();
            for (StoredFile f : files.values()) if (f.folder.equals(folder)) result.add(f);
            return result;
        }

        List<String> subFoldersOf(String folder) {
            List<String> result = new ArrayList<>();
            for (String p : folders) if (!p.isEmpty() && parentOf(p).equals(folder)) result.add(p);
            return result;
        }
    }

    public static class StoredCluster {
        final String name;
        final boolean ssl;
        final List<RoboServer> servers = new ArrayList<>();

        StoredCluster(String name, boolean ssl) {
            this.name = name;
            this.ssl = ssl;
        }
    }

    final Map<String, StoredProject> projects = new LinkedHashMap<>();
    /** Libraries by the plugin id they were deployed under. */
    final Map<String, byte[]> libraries = new LinkedHashMap<>();
    final Map<String, StoredCluster> clusters = new LinkedHashMap<>();

    /** Adds a project (if new) and gives the user the roles in it. */
    public synchronized void addProject(String name, String user, String... roles) {
        StoredProject project = projects.computeIfAbsent(name, StoredProject::new);
        project.members.computeIfAbsent(user, u -> new LinkedHashSet<>()).addAll(java.util.Arrays.asList(roles));
    }

    public synchronized void addCluster(String name, boolean ssl) {
        clusters.putIfAbsent(name, new StoredCluster(name, ssl));
    }

    /** Tags a stored file; the client can only read tags (getRobotsByTag). */
    public synchronized void tagFile(String projectName, String path, String tag) {
        StoredProject project = projects.get(projectName);
        StoredFile file = project == null ? null : project.files.get(normalize(path));
        if (file == null) throw new IllegalArgumentException("No file " + path + " in project " + projectName);
        file.tags.add(tag);
    }

    /** Strips surrounding blanks and slashes: "/a/b/" and "a/b" name the same folder. */
    static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
