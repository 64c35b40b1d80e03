/*
 * Reads the files the NuGet resolver works from: project.assets.json through Gson, and .csproj,
 * .nuspec and packages.config XML through one JAXB unmarshaller fed by a SAX reader. The
 * constructor builds the shared unmarshaller and SAX parser once; if either fails, every XML
 * method returns null for the life of the instance. parseXML returns whatever root type the file
 * maps to, and each typed method casts it, so a file of the wrong kind becomes null.
 * parseCsprojXml then prunes item and property groups that hold no data, so collectors only see
 * filled groups. All public methods report failure by returning null and logging at debug level.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.nuget.model.assets.ProjectAssets;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PropertyGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.nuspec.NuspecFile;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesConfig;
import org.lorlerix.utils.logger.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parsing methods for Nuget items: csproj, Packages.config, project.assets.json, .nuspec
 */
public class NugetParser {

    private static final Logger logger = LoggerFactory.getLogger(NugetParser.class);

    private Gson gsonParser;
    /**
     * Built once in the constructor and reused by every XML parse on this instance; stays null if
     * setup failed.
     */
    private Unmarshaller jaxbUnmarshaller;
    private SAXParser saxParser;

    public NugetParser() {
        gsonParser = new Gson();

        try {
            // One context covers all three XML root types, so parseXML can return any of them, and
            // the caller's cast decides whether the file was of the expected kind.
            JAXBContext jaxbContext = JAXBContext.newInstance(Csproj.class, NuspecFile.class, PackagesConfig.class);
            jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        } catch (JAXBException ex) {
            logger.warn("NugetParser - init JAXBContext failed: {}", ex.getMessage());
            logger.debug("NugetParser - init JAXBContext failed", ex);
        }

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setNamespaceAware(false);
            // do not resolve external entities or load external DTDs
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The features are set on the factory before this call, so the parser created here,
            // and every reader taken from it, carries them.
            saxParser = saxParserFactory.newSAXParser();
        } catch (SAXException | ParserConfigurationException ex) {
            logger.warn("NugetParser - init SAXParser failed: {}", ex.getMessage());
            logger.debug("NugetParser - init SAXParser failed", ex);
        }
    }

    /**
     * Parsing project.assets.json
     */
    public ProjectAssets parseAssetsJson(String filepath) {
        logger.debug("NugetParser - parseAssetsJson - START - assets file: {}", filepath);

        ProjectAssets parsedProjectAssets = null;

        JsonReader jsonReader = null;
        try {
            // A missing file leaves the reader null, which the next block checks, so the method
            // returns null instead of throwing.
            jsonReader = gsonParser.newJsonReader(new FileReader(filepath));
        } catch (FileNotFoundException ex) {
            logger.debug("NugetParser - parseAssetsJson - error reading file:", ex);
        }

        try {
            if (jsonReader != null) {
                 // Malformed JSON is caught below and also yields null; other runtime errors from
                 // Gson are not caught here.
                 parsedProjectAssets = gsonParser.fromJson(jsonReader, ProjectAssets.class);
            }
        } catch (JsonSyntaxException ex) {
            logger.debug("NugetParser - parseAssetsJson - error parsing json:", ex);
        } finally {
            IOUtils.closeQuietly(jsonReader);
        }

        logger.debug("NugetParser - parseAssetsJson - END");
        return parsedProjectAssets;
    }

    /**
     * Parsing .csproj
     */
    public Csproj parseCsprojXml(String filepath) {
        logger.debug("NugetParser - parseCsprojXml - START - csproj file: {}", filepath);
        Csproj csproj = null;
        try {
            // A file whose root is a nuspec or packages.config element unmarshals without error
            // but fails this cast, and the method returns null.
            csproj = (Csproj) parseXML(filepath);
            if (csproj != null) {
                // Pruning runs only on a successful parse, so cleanEmptyEntries never receives a
                // null project.
                cleanEmptyEntries(csproj);
            }
        } catch (ClassCastException e) {
            logger.debug("NugetParser - parseCsprojXml - error: {}", e.getMessage());
        }

        logger.debug("NugetParser - parseCsprojXml - END - status: {}", (csproj != null));
        return csproj;
    }

    /**
     * Parsing .nuspec
     */
    public NuspecFile parseNuspecXml(String filepath) {
        logger.debug("NugetParser - parseNuspecXml - START - nuspec file: {}", filepath);

        NuspecFile nuspecFile = null;
        try {
            // The same cast check as parseCsprojXml, with no pruning afterwards.
            nuspecFile = (NuspecFile) parseXML(filepath);
        } catch (ClassCastException e) {
            logger.debug("NugetParser - parseNuspecXml - error: {}", e.getMessage());
        }

        logger.debug("NugetParser - parseNuspecXml - END - status: {}", (nuspecFile != null));
        return nuspecFile;
    }

    public PackagesConfig parsePackagesConfig(String filepath) {
        logger.debug("NugetParser - parsePackagesConfigFile - START - file: {}", filepath);

        PackagesConfig config = null;
        try {
            // Returns null for a missing, malformed or differently rooted file;
            // NugetPackagesConfigCollector treats null as a parse error and skips the file.
            config = (PackagesConfig) parseXML(filepath);
        } catch (ClassCastException e) {
            logger.debug("NugetParser - parsePackagesConfigFile - error: {}", e.getMessage());
        }

        logger.debug("NugetParser - parsePackagesConfigFile - END - status: {}", (config != null));
        return config;
    }


    /**
     * Parsing XML file general conversion method
     */
    private Object parseXML(String filepath) {
        Object result = null;

        // Either field stays null when its setup failed in the constructor; this check returns
        // null before either is used.
        if (jaxbUnmarshaller == null || saxParser == null) {
            logger.debug("NugetParser - parseXML - jaxbUnmarshaller or SAXParser initialization missing");
            return null;
        }

        try {
            SAXSource source = getSaxSource(filepath);
            if (source != null) {
                // The unmarshaller reads through the SAX reader inside the source, so the parser
                // features set in the constructor apply to this parse.
                result = jaxbUnmarshaller.unmarshal(source);
            } else {
                logger.debug("NugetParser - parseXML - failed to read file to source");
            }
        } catch (JAXBException ex) {
            logger.debug("NugetParser - parseXML - error parsing XML:", ex);
        }
        return result;
    }

    /**
     * Wraps the file in a SAX source read by the configured SAX parser
     */
    private SAXSource getSaxSource(String filepath) {
        SAXSource source = null;
        try {
            // The reader comes from the shared parser, and the stream is opened here. A missing
            // file is caught and yields a null source.
            XMLReader xmlReader = saxParser.getXMLReader();
            FileInputStream fileInputStream = new FileInputStream(filepath);
            InputSource inputSource = new InputSource(fileInputStream);
            source = new SAXSource(xmlReader, inputSource);
        } catch (SAXException | FileNotFoundException ex) {
            logger.debug("NugetParser - getSaxSource - error:", ex);
        }
        return source;
    }

    /**
     * Keeps an item group when it has package references, project references or plain references;
     * all other item groups are dropped.
     */
    private void cleanEmptyEntries(Csproj csproj) {
        // clean up empty item groups
        List<ItemGroup> itemGroupsWithData = new LinkedList<>();
        for (ItemGroup itemGroup : csproj.getItemGroups()) {
            // add item group with data
            if ((itemGroup.getPackagesReference() != null && !itemGroup.getPackagesReference().isEmpty()) ||
                    (itemGroup.getProjectReference() != null && !itemGroup.getProjectReference().isEmpty())) {
                itemGroupsWithData.add(itemGroup);
            }
            // add item group with references
            else if (itemGroup.getReferences() != null && !itemGroup.getReferences().isEmpty()){
                itemGroupsWithData.add(itemGroup);
            }
        }
        csproj.setItemGroups(itemGroupsWithData);

        // clean empty property groups and set properties hashmap
        List<PropertyGroup> propertyGroupsWithData = new LinkedList<>();
        for (PropertyGroup group : csproj.getPropertyGroups()) {
            // Must run before getProperties so the emptiness check sees the parsed properties.
            // Groups left without any properties are dropped.
            group.parseElementsToProperties();
            if (!group.getProperties().isEmpty()) {
                propertyGroupsWithData.add(group);
            }
        }
        csproj.setPropertyGroups(propertyGroupsWithData);
    }
}
