package com.torvelia.configure.swapper;

import com.torvelia.configure.Configurable;
import com.torvelia.configure.ConfigurationFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Replaces the whole configuration file with a user-supplied file instead of editing single
 * values.
 */
public class Swapper extends Configurable {
    private final Collection<String> knownMD5 = new HashSet<>();

    public Swapper(ConfigurationFile configurationFile, Element e) throws IOException {
        super(configurationFile, e);

        // Loads the checksums that count as unmodified files, one per line, from a resource next
        // to this class.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("rolesMD5Sums.txt")))) {
            for (String md5 = bufferedReader.readLine(); md5 != null; md5 = bufferedReader.readLine()) {
                knownMD5.add(md5);
            }
        }
    }

    @Override
    public void applyTo(Node doc, String postfix) throws IOException {
        String actualValue = _configurationProvider.getActualValue(postfix);
        _configurationProvider.log(postfix);
        // Null or empty means no override, so the bundled file stays in use.
        if (actualValue != null && !"".equals(actualValue)) {
            try (FileInputStream inputStream = new FileInputStream(new File(actualValue))) {
                _configurationFile.setOverriddenBytes(IOUtils.toByteArray(inputStream));
            }
        }
    }

    @Override
    public void doExtractFrom(final Node doc, final String postfix,  final Writer output) throws IOException, NoSuchAlgorithmException {
        _configurationProvider.log(postfix);

        final String md5;
        try {
            md5 = _configurationFile.md5();
        } catch (final IOException e) {
            // There is no installed file to read (as for a template made without an installation),
            // so there is nothing to carry over: an empty value, which applyTo treats as no override.
            writeProperty(output, postfix, "");
            return;
        }
        // An unknown checksum means the installed file was edited: it is copied to the working
        // directory under its name, and the property points at that copy. A known checksum writes
        // an empty value, which applyTo treats as no override.
        if (!knownMD5.contains(md5)) {
            final File copy = new File(_configurationFile.getSourceFileName()).getAbsoluteFile();
            copy.getParentFile().mkdirs();
            try (InputStream inputStream = _configurationFile.getInputStream()) {
                Files.copy(inputStream, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            System.err.println("It seems you have made changes to the file " + _configurationFile.getSourceFileName() + " in your installation. We have taken a copy of that file. And set the property " + _configurationProvider.getKey(postfix) + " to point to that file. It is risky, however, to use the previous " + _configurationFile.getSourceFileName() + "  without manually inspecting it.\n");
            writeProperty(output, postfix, _configurationFile.getSourceFileName());
        } else {
            writeProperty(output, postfix, "");
        }
    }
}
