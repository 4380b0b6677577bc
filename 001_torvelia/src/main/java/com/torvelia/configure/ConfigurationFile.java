/*
 * Reads one configuration file described by a "configurationFile" element of an XML definitions
 * resource, lets its configurables change or extract values, and writes the result.
 * parseConfigurationFiles builds one instance per element. applyChanges calls open to read the
 * source into a DOM, runs each Configurable's applyTo in order, then writes through
 * getOutputStream and transform. Properties files become XML on read and are turned back into
 * properties text on write. A "bytes" file bypasses the DOM through _overriddenBytes. Zip archives
 * are opened as file systems and cached in a static map that every instance shares.
 */
package com.torvelia.configure;

import com.torvelia.configure.preflight.AdditionalParameter;
import com.torvelia.configure.preflight.PreflightCheck;
import com.torvelia.configure.preflight.PreflightCheckExcpetion;
import com.torvelia.configure.provider.ConfigurationProviderFactory;
import com.torvelia.configure.provider.EnvironmentConfigurationProvider;
import com.torvelia.configure.swapper.Swapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.WordUtils;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConfigurationFile
{
    /**
     * Keyed by the archive path string, so repeated reads and writes of one archive go through the
     * same open file system.
     */
    public static final Map<String,FileSystem> fileSystems=new HashMap<>();

    private FileSystem getZipFileSystem(Path path)
            throws IOException
    {
        // The zip file system is opened on first use only; later calls return the cached instance.
        if(!fileSystems.containsKey(path.toString()))
            fileSystems.put(path.toString(),FileSystems.newFileSystem(path,getClass().getClassLoader()));
        return fileSystems.get(path.toString());
    }


    /**
     * When switchSourceAndTarget is true, the "targetFile" attribute is read from and "sourceFile"
     * is written to. Both pass through doReplace, so an unmapped {key} in either attribute makes
     * construction throw IllegalArgumentException.
     */
    public ConfigurationFile(Element configurationFileElement, String path, boolean switchSourceAndTarget, ConfigurationProviderFactory configurationProviderFactory, Map<String,String> replacements)
            throws ClassNotFoundException, IOException
    {
        _configurationProviderFactory=configurationProviderFactory;
        if(!switchSourceAndTarget)
        {
            _sourceFile=doReplace(configurationFileElement.getAttribute("sourceFile"),replacements);
            _targetFile=doReplace(configurationFileElement.getAttribute("targetFile"),replacements);
        }
        else
        {
            _sourceFile=doReplace(configurationFileElement.getAttribute("targetFile"),replacements);
            _targetFile=doReplace(configurationFileElement.getAttribute("sourceFile"),replacements);
        }
        _description=configurationFileElement.getAttribute("description");
        _key=configurationFileElement.getAttribute("key");
        _type=configurationFileElement.getAttribute("type");
        // Configurables receive this instance before _prefix, _path and _dockerOnly are assigned,
        // so those fields are still unset while their constructors run.
        _configurables=parseConfigurables(configurationFileElement);
        NodeList prefixElements=configurationFileElement.getElementsByTagName("prefix");
        // Only the first "prefix" element is used, and getElementsByTagName searches all
        // descendants. Leading whitespace and the indentation after each newline are removed, e.g.
        // "\n    # a\n    # b" becomes "# a\n# b".
        if(prefixElements.getLength()>0)
            _prefix=prefixElements.item(0).getTextContent().replaceAll("^\\s+","").replaceAll("\\n\\s+","\n");
        else
            _prefix="";
        _path=path;
        // Only the exact attribute value "true" marks the file as docker-only; anything else,
        // including an absent attribute, gives false.
        _dockerOnly="true".equals(configurationFileElement.getAttribute("dockerOnly"));
    }

    /**
     * Parses with an empty root path and no swap, and gives every configurable an
     * environment-based provider. Parse errors are printed, not thrown.
     */
    public static void printHelp(String definitionsFile, Map<String,String> replacements)
    {
        System.out.println("\nThe following environment variables are acknowledged (X = required):\n");
        try
        {
            List<ConfigurationFile> configurationFiles=ConfigurationFile.parseConfigurationFiles("",definitionsFile,
                    false,configurable -> new EnvironmentConfigurationProvider(configurable),replacements);
            for(ConfigurationFile configurationFile:configurationFiles)
                configurationFile.printHelp();
        }
        catch(IOException|ParserConfigurationException|ClassNotFoundException|SAXException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as printHelp, but each file prints its configurables as markdown instead of
     * help text.
     */
    public static void printMarkdown(String definitionsFile, Map<String,String> replacements)
    {
        try
        {
            List<ConfigurationFile> configurationFiles=ConfigurationFile.parseConfigurationFiles("",definitionsFile,
                    false,configurable -> new EnvironmentConfigurationProvider(configurable),replacements);
            for(ConfigurationFile configurationFile:configurationFiles)
                configurationFile.printMarkdown();
        }
        catch(IOException|ParserConfigurationException|ClassNotFoundException|SAXException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each {key} with its mapped value, matching non-greedily, so "file:{root}/{name}"
     * with root→"/opt" and name→"a.xml" gives "file:/opt/a.xml". DOTALL lets a key span newlines.
     * "{}" is left as is because a key needs at least one character. Text without braces is
     * returned unchanged.
     */
    private static String doReplace(String original,Map<String,String> replacements)
    {
        StringBuffer sb=new StringBuffer();
        Pattern pattern=Pattern.compile("\\{(.+?)\\}",Pattern.DOTALL);
        Matcher matcher=pattern.matcher(original);
        while(matcher.find())
        {
            String key=matcher.group(1);
            String replacement=replacements.get(key);
            if(replacement==null)
                throw new IllegalArgumentException("Original contains unmapped key: "+key);
            // quoteReplacement makes '$' and '\' in the mapped value literal instead of group
            // references.
            matcher.appendReplacement(sb,Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * parseTagetFiles is passed on as switchSourceAndTarget. Only direct children of the root
     * element named "configurationFile" are used, in document order.
     */
    public static List<ConfigurationFile> parseConfigurationFiles(String rootPath, String definitionsFile, boolean parseTagetFiles,
                                                                  ConfigurationProviderFactory configurationProviderFactory, Map<String,String> replacements) throws
            IOException,
            ParserConfigurationException,
            SAXException,
            ClassNotFoundException
    {
        // The definitions file is resolved as a resource relative to
        // ManagementConsoleConfigurator. If the resource is missing, getResource returns null and
        // the openStream call throws NullPointerException.
        Document document=parse(ManagementConsoleConfigurator.class.getResource(definitionsFile).openStream());
        List<ConfigurationFile> configurationFiles=new ArrayList<>();
        for(Node c=document.getDocumentElement().getFirstChild();c!=null;c=c.getNextSibling())
            if(c.getNodeType()==Node.ELEMENT_NODE && "configurationFile".equals(c.getNodeName()))
                configurationFiles.add(new ConfigurationFile((Element)c,rootPath,parseTagetFiles,configurationProviderFactory,replacements));
        return configurationFiles;
    }

    /**
     * Parses without validation and without loading external DTDs. The namespaces feature set
     * below turns namespace processing off again after setNamespaceAware(true).
     */
    private static Document parse(InputStream in)
            throws ParserConfigurationException, IOException, SAXException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        dbf.setValidating(false);
        dbf.setNamespaceAware(true);

        dbf.setFeature("http://xml.org/sax/features/namespaces", false);
        dbf.setFeature("http://xml.org/sax/features/validation", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        DocumentBuilder db;

        db = dbf.newDocumentBuilder();
        // Every external entity resolves to empty input instead of being fetched, so a DOCTYPE
        // that points to a DTD still parses.
        db.setEntityResolver((publicId, systemId) -> {return new InputSource(new StringReader(""));});
        Document doc = db.parse(in);
        return doc;
    }

    public String getValue(String key, String postfix)
            throws IOException
    {
        // Throws the RuntimeException from getConfigurable when the key is unknown. The postfix is
        // handed to the provider unchanged.
        return getConfigurable(key).getConfigurationProvider().getActualValue(postfix);
    }

    /**
     * Tries each top-level configurable in list order, and each may search its own children. The
     * first non-null match wins.
     */
    public Configurable getConfigurable(String key)
    {
        for(Configurable configurable:_configurables)
        {
            Configurable r = configurable.getConfigurable(key);
            if(r!=null)
                return r;
        }
        throw new RuntimeException("the key "+key+" was not found among the configurables for this file.");
    }

    /**
     * Writes a framed header for this file, then lets each configurable write its entries from the
     * source document. With template true, the source is not read and an empty document is used,
     * so the configurables see no values.
     */
    public void extractConfiguration(Writer output, boolean template)
            throws IOException, XPathExpressionException, NoSuchAlgorithmException, ParserConfigurationException
    {
        // A docker-only file prints " skipped" and writes nothing to output.
        if(_dockerOnly)
        {
            System.out.print(" skipped");
            return;
        }

        Document document;
        if(!template)
        {
            try
            {
                document=open();
            }
            catch(IOException|ParserConfigurationException|SAXException e)
            {
                System.out.print(" skipped");
                DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
                document=documentBuilderFactory.newDocumentBuilder().newDocument();
            }
        }
        else
        {
            DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
            document=documentBuilderFactory.newDocumentBuilder().newDocument();
        }
        // Removes the first "word:" protocol prefix, e.g. "file:conf/app.xml" becomes
        // "conf/app.xml" and "zip:a.zip!x" becomes "a.zip!x".
        String header = _sourceFile.replaceFirst("\\w+:","");
        // Centres the header in a WRAP_LENGTH row of '#'. For a 12-character header: (110-12-2)/2
        // = 48 on each side, and 48+1+12+1+48 = 110.
        int leadSize=(WRAP_LENGTH-header.length()-2)/2;
        output.write("\r\n"+new String(new char[leadSize]).replace('\0','#')+" ");
        output.write(header);
        // The modulo adds the character lost to integer division. For a 13-character header,
        // leadSize is 47 and 110 % (94+13+2) = 1, so the right side gets 48 and the row is still
        // 110 wide. A header of 110 or more characters gives a negative leadSize, and new char[]
        // then throws NegativeArraySizeException.
        output.write(" "+new String(new char[leadSize+(WRAP_LENGTH%(leadSize*2+header.length()+2))]).replace('\0','#')+"\r\n");
        // Wraps the description at WRAP_LENGTH, starting each line with "# ". Lone "#" lines go
        // above and below it.
        output.write("#\r\n"+WordUtils.wrap("# "+_description,WRAP_LENGTH,"\r\n# ",false)+"\r\n#\r\n");
        output.write(new String(new char[WRAP_LENGTH]).replace('\0','#')+"\r\n\r\n");
        for(Configurable item:_configurables)
            item.extractFrom(document,"",output);
    }

    /**
     * Docker-only files are changed only when docker is true.
     */
    public void applyChanges(boolean docker)
            throws ParserConfigurationException, IOException, SAXException, TransformerException, XPathExpressionException, PreflightCheckExcpetion
    {
        if(_dockerOnly && !docker)
            return;

        // open reads the whole source before getOutputStream is called. This order matters when
        // source and target name the same file, because opening a FileOutputStream truncates it.
        Document document=open();
        for(Configurable item:_configurables)
            item.applyTo(document, "");
        OutputStream outputStream = getOutputStream();
        try
        {
            // Non-null bytes, set by open for type "bytes" or by setOverriddenBytes, are written
            // verbatim, and any DOM changes are dropped.
            if(_overriddenBytes!=null)
                outputStream.write(_overriddenBytes);
            else
                transform(document,outputStream);
        }
        catch(IOException|TransformerException|RuntimeException e)
        {
            // Only a file stream is closed on failure. A zip stream copies its buffer into the
            // archive on close, so leaving it unclosed keeps the archive entry unchanged.
            if(outputStream instanceof FileOutputStream)
                outputStream.close();
            throw e;
        }
        // For zip targets, this close is what writes the entry into the archive.
        outputStream.close();
    }

    /**
     * Converts the source into a DOM according to _type. The stream is obtained before the type is
     * checked.
     */
    private Document open()
            throws IOException, ParserConfigurationException, SAXException
    {
        InputStream inputStream = getInputStream();
        switch(_type)
        {
            // Properties are re-expressed as XML through storeToXML, so configurables work on the
            // same DOM form as for XML files. Properties.load discards comments, and only _prefix
            // is written back on output.
            case "properties":
                Properties properties=new Properties();
                properties.load(inputStream);
                inputStream.close();
                ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
                properties.storeToXML(outputStream,"");
                inputStream=new ByteArrayInputStream(outputStream.toByteArray());
                break;
            case "xml":
                break;
            // The raw bytes are kept for applyChanges. The configurables run against an empty
            // document.
            case "bytes":
                _overriddenBytes=IOUtils.toByteArray(inputStream);
                inputStream.close();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = dbf.newDocumentBuilder();
                return builder.newDocument();
            default:
                throw new IOException("Unknown type: "+_type);
        }
        Document document=parse(inputStream);
        inputStream.close();
        return document;
    }

    /**
     * XML is serialized straight to the output as UTF-8 with 4-space indentation. Properties are
     * first serialized into a buffer, reloaded with loadFromXML, and written as _prefix followed
     * by Properties.store output.
     */
    private void transform(Document document, OutputStream outputStream)
            throws TransformerException, IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStreamWriter outputStreamWriter;
        switch(_type)
        {
            case "xml":
                outputStreamWriter=new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                break;
            case "properties":
                outputStreamWriter=new OutputStreamWriter(byteArrayOutputStream,StandardCharsets.UTF_8);
                break;
            default:
                throw new IOException("Unknown type: "+_type);
        }
        StreamResult result = new StreamResult(outputStreamWriter);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        // The source DOCTYPE is kept in the output, and null public or system ids become empty
        // strings.
        DocumentType doctype=document.getDoctype();
        if(doctype!=null)
        {
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId()!=null ? doctype.getPublicId() : "");
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId()!=null ? doctype.getSystemId() : "");
        }

        transformer.transform(new DOMSource(document), result);
        switch(_type)
        {
            case "xml":
                break;
            case "properties":
                InputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                Properties properties = new Properties();
                properties.loadFromXML(inputStream);
                // The prefix comes first. Properties.store then adds its own comment line and
                // timestamp line before the entries.
                outputStream.write(_prefix.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                ByteArrayOutputStream intermediateOutputStream = new ByteArrayOutputStream();
                properties.store(intermediateOutputStream, "");
                // store escapes '=' and ':' as "\=" and "\:". These replacements undo that
                // escaping, so "a\:b" is written as "a:b".
                outputStream.write(intermediateOutputStream.toString(StandardCharsets.UTF_8.name())
                        .replaceAll("\\\\=", "=").replaceAll("\\\\:", ":")
                        .getBytes(StandardCharsets.UTF_8));
                break;
            default:
                throw new IOException("Unknown type: "+_type);
        }
    }

    /**
     * Maps each direct child element to a Configurable by its tag name. Other tags, text and
     * comments are ignored. The list order is the order used for applyTo, extraction, help and
     * checks.
     */
    public List<Configurable> parseConfigurables(Element parent)
            throws ClassNotFoundException, IOException
    {
        List<Configurable> configurables = new ArrayList<>();
        for(Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() == Node.ELEMENT_NODE && "configurableNode".equals(c.getNodeName()))
                configurables.add(new ConfigurableNode(this, (Element) c));
            else if(c.getNodeType()==Node.ELEMENT_NODE && "configurableNodeList".equals(c.getNodeName()))
                configurables.add(new ConfigurableNodeList(this, (Element) c));
            else if(c.getNodeType()==Node.ELEMENT_NODE && "addableElement".equals(c.getNodeName()))
                configurables.add(new AddableElement(this, (Element) c));
            else if(c.getNodeType()==Node.ELEMENT_NODE && "addableXml".equals(c.getNodeName()))
                configurables.add(new AddableXml(this, (Element) c));
            else if(c.getNodeType()==Node.ELEMENT_NODE && "addableAttribute".equals(c.getNodeName()))
                configurables.add(new AddableAttribute(this, (Element) c));
            else if(c.getNodeType()==Node.ELEMENT_NODE && "addableText".equals(c.getNodeName()))
                configurables.add(new AddableText(this, (Element) c));
            else if(c.getNodeType()==Node.ELEMENT_NODE && "preflightCheck".equals(c.getNodeName()))
                configurables.add(PreflightCheck.create(this, (Element) c));
            else if(c.getNodeType()==Node.ELEMENT_NODE && "swapper".equals(c.getNodeName()))
                configurables.add(new Swapper(this, (Element) c));
            else if(c.getNodeType()==Node.ELEMENT_NODE && "additionalParameter".equals(c.getNodeName()))
                configurables.add(new AdditionalParameter(this, (Element) c));
        return configurables;
    }

    /**
     * The source has the form "protocol:rest". A value without a colon, or with an unknown
     * protocol, ends in the "unknown protocol" IOException.
     */
    public InputStream getInputStream()
            throws IOException
    {
        String sourceFile=_sourceFile;
        String[] outerParts=sourceFile.split(":",2);
        switch(outerParts[0])
        {
            case "file":
                // File sources are resolved with _path as the parent directory.
                return new FileInputStream(new File(_path,outerParts[1]));
            case "zip":
                // Zip sources take the form "<archive>!<entry>". The entry is read fully into
                // memory, so the returned stream does not depend on the zip file system staying
                // open.
                String[] innerParts=outerParts[1].split("!",2);
                if(innerParts.length!=2)
                    throw new MalformedURLException("zip paths must be formatted <zipfile>!<entry>");
                FileSystem fileSystem=getZipFileSystem(Paths.get(innerParts[0]));
                ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
                Files.copy(fileSystem.getPath(innerParts[1]),byteArrayOutputStream);
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            case "classpath":
                // Resolved against this class, so a path without a leading '/' is relative to its
                // package. A missing resource gives null, and openStream then throws
                // NullPointerException.
                URL resourceUrl=getClass().getResource(outerParts[1]);
                return resourceUrl.openStream();
        }
        throw new IOException("unknown protocol "+outerParts[0]);
    }

    public OutputStream getOutputStream()
            throws IOException
    {
        // Uses the same "protocol:rest" form as getInputStream. The "classpath" protocol is not
        // accepted for targets.
        String[] outerParts=_targetFile.split(":",2);
        switch(outerParts[0])
        {
            case "file":
                {
                    // Joined as "_path + separator + rest" rather than File(parent, child).
                    // Missing parent directories are created before the stream opens.
                    File file=new File(_path+File.separator+outerParts[1]);
                    file.getParentFile().mkdirs();
                    return new FileOutputStream(file);
                }
            case "zip":
                {
                    String[] innerParts=outerParts[1].split("!",2);
                    if(innerParts.length!=2)
                        throw new MalformedURLException("zip paths must be formatted <zipfile>!<entry>");
                    // The zip entry is buffered in memory and copied into the archive on close(),
                    // replacing an existing entry. Failures there are thrown from close() as an
                    // IOException.
                    return new ByteArrayOutputStream()
                    {
                        @Override
                        public void close()
                                throws IOException
                        {
                            super.close();
                            try
                            {
                                // The archive is opened, or taken from the cache, only on close,
                                // so nothing touches it while content is being written.
                                FileSystem fileSystem=getZipFileSystem(Paths.get(innerParts[0]));
                                Files.copy(new ByteArrayInputStream(toByteArray()),fileSystem.getPath(innerParts[1]),StandardCopyOption.REPLACE_EXISTING);
                            }
                            catch(Exception x)
                            {
                                throw new IOException(x);
                            }
                        }
                    };
                }
        }
        throw new IOException("unknown protocol "+outerParts[0]);
    }

    /**
     * Hashes the source, not the target, as 32 lowercase hex characters. The stream is closed by
     * try-with-resources.
     */
    public String md5()
            throws IOException, NoSuchAlgorithmException
    {
        try(InputStream inputStream=getInputStream())
        {
            MessageDigest messageDigest=MessageDigest.getInstance("MD5");
            return DatatypeConverter.printHexBinary(messageDigest.digest(IOUtils.toByteArray(inputStream))).toLowerCase();
        }
    }

    /**
     * Makes applyChanges write these bytes instead of the transformed document. Passing null
     * restores the transform path, but open sets the bytes again for type "bytes".
     */
    public void setOverriddenBytes(byte[] overriddenBytes)
    {
        _overriddenBytes=overriddenBytes;
    }

    public String getKey()
    {
        return _key;
    }

    public String getSourceFile()
    {
        return _sourceFile;
    }

    private void printHelp()
    {
        for(Configurable configurable:_configurables)
            configurable.printHelp("");
    }

    private void printMarkdown()
    {
        for(Configurable configurable:_configurables)
            configurable.printMarkdown("");
    }

    /**
     * checkRequired is called before "&& ok", so a failure does not stop later checks. Every
     * configurable is checked and can report its own missing values.
     */
    public boolean checkRequired()
    {
        boolean ok=true;
        for(Configurable configurable:_configurables)
            ok=configurable.getConfigurationProvider().checkRequired("") && ok;
        return ok;
    }

    /**
     * Returns the path after the protocol; for zip it returns only the entry name. A zip value
     * without '!' throws ArrayIndexOutOfBoundsException here instead of MalformedURLException.
     */
    public String getSourceFileName()
        throws IOException
    {
        String sourceFile=_sourceFile;
        String[] outerParts=sourceFile.split(":",2);
        switch(outerParts[0])
        {
            case "file":
                return outerParts[1];
            case "zip":
                String[] innerParts=outerParts[1].split("!",2);
                return innerParts[1];
            case "classpath":
                return outerParts[1];
        }
        throw new IOException("unknown protocol "+outerParts[0]);
    }

    public ConfigurationProviderFactory getConfigurationProviderFactory()
    {
        return _configurationProviderFactory;
    }

    private final String _sourceFile;
    private final String _targetFile;
    private final String _key;
    private final List<Configurable> _configurables;
    /**
     * Base directory for "file:" sources and targets.
     */
    private final String _path;
    private final String _type;
    private final String _prefix;
    private final ConfigurationProviderFactory _configurationProviderFactory;
    /**
     * Not final: set by open for type "bytes" or by setOverriddenBytes, and kept across later
     * applyChanges calls.
     */
    private byte[] _overriddenBytes;
    private final String _description;
    private final boolean _dockerOnly;

    /**
     * Width of the header block and of description wrapping in extractConfiguration.
     */
    public static final int WRAP_LENGTH=110;
}
