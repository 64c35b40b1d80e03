/*
 * Builds one merged, typed configuration for the agent. It parses command-line arguments, or takes
 * a caller-supplied map, and reads config values from environment variables or from a config file
 * found locally or by URL. These are merged into a case-insensitive map where command-line values
 * win, then converted to typed values, given derived and default values, validated, and wrapped in
 * per-area configuration objects. Every step runs once from the constructors through init in a
 * fixed order, and each step reads keys written by earlier ones. Most problems are collected into
 * the error list instead of thrown, so callers should check getErrors after construction.
 */
package org.lorlerix.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.utils.downloader.JavaDownloader;
import org.lorlerix.config.enums.EuaOfflineMode;
import org.lorlerix.config.scan.config.AgentConfiguration;
import org.lorlerix.config.scan.config.EndPointConfiguration;
import org.lorlerix.config.scan.config.OfflineConfiguration;
import org.lorlerix.config.scan.config.RemoteDockerConfiguration;
import org.lorlerix.config.scan.config.RequestConfiguration;
import org.lorlerix.config.scan.config.ResolverConfiguration;
import org.lorlerix.config.scan.config.ScmConfiguration;
import org.lorlerix.config.scan.config.SenderConfiguration;
import org.lorlerix.config.scan.config.ServerlessConfiguration;
import org.lorlerix.config.utils.ConfigPropertyDefinitions;
import org.lorlerix.config.utils.FSAConfigProperties;
import org.lorlerix.config.utils.PropertyDefinition;
import org.lorlerix.config.utils.ProxyAuthenticator;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.StatisticsTypes.GeneralStatistics;
import org.lorlerix.utils.ExtensionUtils;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.WssProxy;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.cli.CommandLineProcess;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

public class FSAConfigurationManager {

    private static final Logger logger = LoggerFactory.getLogger(FSAConfigurationManager.class);

    private static final String TAR = "tar";

    private static final String EUA_ANALYZE_FRAMEWORKS = "analyze frameworks";

    /**
     * Matched as a substring, not an exact key, by getEuaCxParameters when it collects
     * command-line parameters.
     */
    private static final String EUA_CX_PARAMETER = "euaCx";
    /**
     * Raw arguments kept for later re-scanning by initializeDependencyDirsForEUA and the
     * multi-module argument-count check; null when the manager is built from a map alone.
     */
    private String[] args;

    /**
     * Command line arguments
     */
    private CommandLineArgs cmdArgs = null;

    /**
     * Command line arguments map
     */
    private Map<String, Object> cmdPropsMap = null;
    /**
     * config file properties map
     */
    private Map<String, Object> filePropsMap = null;

    /**
     * config properties map
     */
    private Map<String, Object> propsMap = null;

    /**
     * List of the errors captured during config
     */
    private List<String> errors;


    /**
     * Names of keys whose values were filled by this class, not given by the user. populateValues
     * adds the resolution and ignore-source flags it sets, and populateDefaultValues adds every
     * key it defaults.
     */
    private Set<String> defaultKeys;

    /**
     * Stays null until printStatisticsStartMessage creates it, so that method must run before
     * setElapsedTime, which dereferences it.
     */
    private Statistics statistics;

    /**
     * Set in populateValues. It is true when offline request files came on the command line or the
     * EUA offline mode is VUL or UPL, and it is passed to configuration validation.
     */
    private boolean useCommandLineRequestFiles = false;

    /**
     * Becomes true only when runPropertiesValidations found or created the multi-module setup
     * file.
     */
    private boolean setUpMultiModuleFile = false;

    /*---------------------------
       Property Manager Wrappers
     ---------------------------*/
    private AgentConfiguration agent;
    /**
     * These wrappers are built once, at the end of init, from the same propsMap. They reflect the
     * map as it was after validation.
     */
    private EndPointConfiguration endpoint;
    private OfflineConfiguration offline;
    private RemoteDockerConfiguration remoteDockerConfiguration;
    private RequestConfiguration request;
    /**
     * Never set during init; it stays null until setOfflineRequestsFilesRequest is called.
     */
    private RequestConfiguration offlineRequestFilesRequest;
    private ResolverConfiguration resolver;
    private ScmConfiguration scm;
    private SenderConfiguration sender;
    /**
     * Left null unless serverless.scanFunctions is true when initConfigWrappers runs.
     */
    private ServerlessConfiguration serverlessConfiguration;

    /**
     * Supplies the typed property names, their default values, split delimiters and flag groups
     * used by conversion, defaulting and the resolution-flag logic.
     */
    private ConfigPropertyDefinitions definitions;

    /*---------------
        Statics
      ---------------*/
    public static String failErrorLevel;


    /*---------------------------
              CONSTRUCTORS
     ---------------------------*/
    public FSAConfigurationManager() {
        // With neither arguments nor a map, loadAndParseBaseConfigurations still runs with null
        // args, so only the CommandLineArgs defaults decide whether and where a config file is
        // read.
        init(null, null);
    }

    public FSAConfigurationManager(String[] args) {
        init(args, null);
    }

    /**
     * Passing a map skips command-line parsing and config-file reading entirely. The map plays the
     * role of the file properties and cmdPropsMap is left empty.
     */
    public FSAConfigurationManager(Map<String, Object> properties) {
        init(null, properties);
    }

    /**
     * Copies the entries into a new map. Keys are cast to String, so every key in the given
     * properties must be a String.
     */
    public FSAConfigurationManager(FSAConfigProperties config) {
        Map<String, Object> convertedMap = new HashMap<String, Object>();
        config.forEach((k, v) -> convertedMap.put((String) k, v));

        init(null, convertedMap);
    }

    /**
     * The args are stored but not parsed here, because init takes the map branch and cmdArgs stays
     * null. Only the EUA app-path scan and the multi-module argument-count check see them.
     */
    public FSAConfigurationManager(FSAConfigProperties config, String[] args) {
        Map<String, Object> convertedMap = new HashMap<String, Object>();
        config.forEach((k, v) -> convertedMap.put((String) k, v));

        init(args, convertedMap);
    }

    /**
     * Same as the previous constructor: the map wins and args are kept only for the later raw
     * scans.
     */
    public FSAConfigurationManager(String[] args, Map<String, Object> properties) {
        init(args, properties);
    }

    /*----------------------------
           Init functions
      ----------------------------*/
    private void init(String[] args, Map<String, Object> properties) {
        // Init members
        propsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // propsMap, created just above, orders keys ignoring case, so "apikey" and "apiKey"
        // resolve to one entry. The casing of the first inserted key is kept.
        definitions = new ConfigPropertyDefinitions();
        errors = new ArrayList<>();
        defaultKeys = new HashSet<>();
        // Stored before loading because initializeDependencyDirsForEUA and
        // runPropertiesValidations read this field, not the parameter.
        this.args = args;

        // Load Parameters
        if (properties == null) {
            // Configuration (arguments)
            loadAndParseBaseConfigurations(args);
        } else {
            // Properties given by the caller
            cmdPropsMap = new HashMap<String, Object>();
            // The caller's map is used directly, not copied. Later lookups of apiKeyFile and
            // userKeyFile read from it.
            filePropsMap = properties;
        }

        // merge file and cmd properties (order is important)
        mergeCmdAndFileProperties();

        // convert property values
        convertPropertiesValuesType();

        // Additional steps
        populateValues();
        // Defaults are filled only where a value is still null or blank. Running populateValues
        // first keeps the flags it sets (for example resolution flags forced to false) from being
        // replaced by definition defaults.
        populateDefaultValues();
        // Unboxes printCliErrors and casts other values, so it depends on populateDefaultValues
        // having filled them already.
        populateStaticValues();

        // validations
        runPropertiesValidations();

        // initialize config wrappers
        initConfigWrappers();
    }

    /**
     * Requires printStatisticsStartMessage to have been called first; otherwise statistics is
     * null.
     */
    public void setElapsedTime(long executionTime) {
        // end statistics
        statistics.endStatisticLog(CompletionStatus.COMPLETED, executionTime);
    }

    /**
     * Each call replaces the statistics object, so a second call discards the timing started by
     * the first.
     */
    public void printStatisticsStartMessage() {
        // start statistics
        statistics = new GeneralStatistics("Fetch Configuration");
        statistics.printStatisticLogStartMessage();
    }

    /*----------------------------
            Base Functions
    ----------------------------*/

    private void loadAndParseBaseConfigurations(String[] args) {
        // create cmdArgs
        cmdArgs = new CommandLineArgs();

        // 1. Command Line parameters
        if (args != null) {
            // Parse CLI args
            cmdArgs.parseCommandLine(args);

            // Filled this early so that getProxyProperties, used when the config file is fetched
            // by URL, can already see proxy settings given on the command line.
            cmdPropsMap = cmdArgs.getValuesAsMap();
        }

        // Handle EUA Offline mode for Vulnerabilities or Usage mode
        if (EuaOfflineMode.VUL.toString().equals(cmdArgs.euaOffline) || EuaOfflineMode.UPL.toString().equals(cmdArgs.euaOffline)) {
            // Forcing noConfig stops the config file from being read in the VUL and UPL offline
            // modes. cmdArgs exists even when args is null, so this check is always valid.
            cmdArgs.noConfig = "true";
        }

        // 2. Config File / Env variables
        if (Boolean.parseBoolean(cmdArgs.envConfig)) {
            // Load Environment Variables
            filePropsMap = loadAndParseEnvironmentVariables();
        } else if (!Boolean.parseBoolean(cmdArgs.noConfig)) {
            // Get InputStream data from Configuration File
            Pair<InputStream, List<String>> configFileStream = getConfigFileDataStream();
            // Non-empty errors mean no usable stream. The file is then not parsed and filePropsMap
            // stays null until it is replaced by an empty map below.
            List<String> fileReadErrors = configFileStream.getValue();

            // Populate FileProperties
            if (fileReadErrors != null && !fileReadErrors.isEmpty()) {
                // The whole read-error list is added to the main errors, including any proxy
                // errors from a failed remote read.
                errors.addAll(fileReadErrors);
            } else {
                // load and parse conf file
                filePropsMap = loadAndParseConfFile(configFileStream.getKey());
            }
        }

        // Update CMD Properties Map
        if (args != null) {
            // Read again because cmdArgs may have changed since the first read: noConfig may have
            // been forced true, and configFilePath may have been replaced by the absolute path of
            // a default file.
            cmdPropsMap = cmdArgs.getValuesAsMap();
        }

        // Guarantees both maps are non-null for mergeCmdAndFileProperties and for later direct
        // lookups such as filePropsMap.get("apiKeyFile").
        if (cmdPropsMap == null) {
            cmdPropsMap = new HashMap<String, Object>();
        }

        if (filePropsMap == null) {
            filePropsMap = new HashMap<String, Object>();
        }
    }

    /**
     * Turns environment variables into config keys by removing the WssProp_ prefix and replacing
     * every remaining underscore with a dot. For example, WssProp_proxy_host becomes proxy.host.
     * Because of this, a property whose name itself contains an underscore cannot be set this way.
     */
    private Map<String, Object> loadAndParseEnvironmentVariables() {
        Map<String, Object> wssEnvProps = new HashMap<String, Object>();

        Map<String, String> envVariables = System.getenv();
        envVariables.forEach((key, value) -> {
            if (key != null && key.startsWith("WssProp_")) {
                // replaceAll treats "_" as a regex, which matches the literal underscore, so every
                // occurrence is replaced.
                wssEnvProps.put(key.substring("WssProp_".length()).replaceAll("_", "."), value);
            }
        });

        return wssEnvProps;
    }


    /**
     * Returns the opened stream, or null, paired with any read errors. An explicit path is tried
     * as a local file, then as a URL. Without one, wss-unified-agent.config and then
     * lorlerix-fs-agent.config are tried in the working directory.
     */
    private Pair<InputStream, List<String>> getConfigFileDataStream() {
        InputStream configFileStream = null;
        List<String> readErrors = new ArrayList<>();

        // Read file stream
        if (!"DEFAULT".equals(cmdArgs.configFilePath)) {
            // Read file from local path
            configFileStream = readLocalFile(cmdArgs.configFilePath);
            // Falls back to a URL only when the value cannot be opened as a local file.
            if (configFileStream == null) {
                // Read file from url
                configFileStream = readRemoteFile(cmdArgs.configFilePath, readErrors);
            }

            // Validate conf file properties file loaded
            if (configFileStream == null) {
                // add Conf file error
                readErrors.add("ConfigFileError: Failed to find file " + cmdArgs.configFilePath);
            }
        } else {
            //  If c was not provided -> check for default files locations - first check for [wss-unified-agent.config], check for [lorlerix-fs-agent.config]
            configFileStream = readLocalFile("wss-unified-agent.config");
            if (configFileStream != null) {
                // Writes the absolute path back into cmdArgs so that the configFilePath re-read
                // later names the file actually used.
                cmdArgs.configFilePath = Paths.get("wss-unified-agent.config").toAbsolutePath().toString();
            } else {
                configFileStream = readLocalFile("lorlerix-fs-agent.config");

                if (configFileStream == null) {
                    // log error
                    readErrors.add("ConfigFileError: Failed to find default files wss-unified-agent.config or lorlerix-fs-agent.config");
                } else {
                    cmdArgs.configFilePath = Paths.get("lorlerix-fs-agent.config").toAbsolutePath().toString();
                }
            }
        }

        // Exactly one of the two is meaningful: a null stream always comes with at least one
        // error, and a non-null stream never does.
        return new Pair<>(configFileStream, readErrors);
    }


    /**
     * Returns null instead of throwing when the file cannot be opened, which lets callers chain a
     * remote fallback.
     */
    private InputStream readLocalFile(String filePath) {
        InputStream stream = null;

        try {
            stream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            logger.debug("Failed to find file: {}, error message:", filePath, e.getMessage());
        }

        return stream;
    }

    /**
     * Downloads the whole resource into memory and returns it as a UTF-8 stream, or null when
     * nothing was read. URL and I/O failures are logged at debug level only. The only errors added
     * to errorsList are proxy errors, and only when the download yielded nothing.
     */
    private InputStream readRemoteFile(final String fileUrl, List<String> errorsList) {
        List<String> proxyErrors = new ArrayList<>();
        BufferedReader urlReader = null;
        StringBuffer urlFileContent = null;
        Proxy proxy = null;
        String line = null;
        InputStream inputStream = null;
        ProxyAuthenticator proxyAuthenticator = null;
        String[] parsedProxy = null;

        //set proxy
        parsedProxy = getProxyProperties();

        try {
            URL url = new URL(fileUrl);
            // The port is the second entry of the array from getProxyProperties. A missing or
            // non-positive port records an error and leaves proxy null, so the connection is then
            // made without a proxy.
            if (parsedProxy != null) {
                //Checking the proxy
                if (parsedProxy[1] != null && Integer.valueOf(parsedProxy[1]) > 0) {
                    proxyAuthenticator = new ProxyAuthenticator(parsedProxy[2], parsedProxy[3]);
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(parsedProxy[0], Integer.valueOf(parsedProxy[1])));
                } else {
                    proxyErrors.add("Port must be set or greater than 0");
                }
            }

            URLConnection urlConnection;
            //Opening connection
            if (proxy != null) {
                // Set authenticator so it is used to authenticate with proxy
                Authenticator.setDefault(proxyAuthenticator);
                // Enable proxy authentication for tunneling https
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                // Create proxy connection
                urlConnection = url.openConnection(proxy);
            } else {
                // Create connection
                urlConnection = url.openConnection();
            }

            urlConnection.connect();
            // The reader decodes with the platform default charset, and each line is rejoined with
            // "\n", so the original line endings are normalised.
            urlReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            urlFileContent = new StringBuffer();

            while ((line = urlReader.readLine()) != null) {
                urlFileContent.append(line + "\n");
            }

        } catch (MalformedURLException ex) {
            logger.debug("FSAConfigurationRework - readRemoteFile - ERROR", ex);
        } catch (IOException ex) {
            logger.debug("FSAConfigurationRework - readRemoteFile - ERROR", ex);
        }

        // The buffer is created only after a successful connect, so a null buffer means the
        // connection itself failed.
        if (urlFileContent != null) {
            inputStream = IOUtils.toInputStream(urlFileContent, StandardCharsets.UTF_8);
        }

        if (inputStream == null) {
            errorsList.addAll(proxyErrors);
        }

        return inputStream;
    }

    /**
     * Looks for proxy.host in propsMap, then in the command-line map, then in the file map. The
     * first map that has it supplies all four values: host, port, user and password. Values are
     * never mixed across maps.
     */
    private String[] getProxyProperties() {
        String[] proxy = null;
        Map mapToUse = null;

        // check if proxy properties exist
        if (propsMap != null && propsMap.get("proxy.host") != null) {
            mapToUse = propsMap;
        }

        if (mapToUse == null && cmdPropsMap != null && cmdPropsMap.get("proxy.host") != null) {
            mapToUse = cmdPropsMap;
        }

        if (mapToUse == null && filePropsMap != null && filePropsMap.get("proxy.host") != null) {
            mapToUse = filePropsMap;
        }

        if (mapToUse != null) {
            // create proxy array
            proxy = new String[4];
            // The port may already have been converted to an Integer, so it is read as text.
            proxy[0] = (String) mapToUse.get("proxy.host");
            proxy[1] = Objects.toString(mapToUse.get("proxy.port"), null);
            proxy[2] = (String) mapToUse.get("proxy.user");
            proxy[3] = (String) mapToUse.get("proxy.pass");
        }

        return proxy;
    }

    /**
     * Parses with java.util.Properties and trims every value. A read failure is logged and added
     * to errors, and whatever was parsed is still returned.
     */
    private Map<String, Object> loadAndParseConfFileProperties(InputStream configFileStream) {
        if (configFileStream == null) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();

        try {
            // Read config file
            Properties props = new Properties();
            props.load(new InputStreamReader(configFileStream, StandardCharsets.UTF_8));
            Set<String> keys = props.stringPropertyNames();

            for (String key : keys) {
                String value = props.getProperty(key);
                if (value != null) {
                    result.put(key, value.trim());
                }
            }
        } catch (Exception e) {
            logger.info("Error occurred when reading from configuration file stream", e);
            errors.add("Error occurred when reading from configuration file stream, error: " + e.getMessage());
        }

        return result;
    }

    private Map<String, Object> loadAndParseConfFile(InputStream configFileStream) {
        if (configFileStream == null) {
            return null;
        }

        String line;
        char firstChar;
        Map<String, Object> result = new HashMap<>();
        boolean multiline = false;
        // key and value live outside the loop because a multiline value is assembled over several
        // iterations.
        String key = " ";
        String value = " ";

        try {
            // Read config file
            BufferedReader reader = new BufferedReader(new InputStreamReader(configFileStream));

            // Process each line
            while ((line = reader.readLine()) != null) {
                // Trim line
                line = line.trim();

                // Check for comments (start with # or !)
                if (!line.isEmpty() && (firstChar = line.charAt(0)) != '#' && firstChar != '!') {
                    // Process multiline value
                    if (multiline) {
                        // Continuation lines are already trimmed, so their leading whitespace is
                        // lost. Blank and comment lines inside a continued value are skipped
                        // without ending it.
                        value = value.concat(line);

                        // Multi-line ends without backslash
                        if (!line.endsWith("\\")) {
                            multiline = false;
                            result.put(key, value.trim());
                        } else {
                            // Multi-line continue to parse
                            multiline = true;
                            // Drops the trailing backslash so it does not appear in the final
                            // value.
                            value = value.substring(0, value.length() - 1);
                        }

                        continue;
                    }

                    // Break line if can contains prop + value
                    if (line.contains("=")) {
                        // Add to map
                        key = line.split("=")[0].trim();
                        // Takes everything after the first '=', so values may themselves contain
                        // '='.
                        value = line.substring(line.indexOf("=") + 1);

                        // Multi-line flag
                        if (line.endsWith("\\")) {
                            multiline = true;
                            // Removes the backslash; the value is stored only once a line without
                            // one ends it.
                            value = value.substring(0, value.length() - 1);
                        } else {
                            result.put(key, value.trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On a read failure the entries parsed so far are still returned.
            logger.error("", e);
        }


        return result;
    }

    /*------------------------------------
     FSAConfigurationManager Processing
   ------------------------------------*/
    private void mergeCmdAndFileProperties() {
        // Add cmd properties to main map (priority)
        if (cmdPropsMap != null) {
            // Command-line entries go in first and putIfAbsent never replaces them, so they win
            // over file entries. Because the map ignores case, cmd apiKey=A and file apikey=B
            // yields A.
            cmdPropsMap.forEach((k, v) -> {
                propsMap.putIfAbsent(k, v);
            });
        }

        // Add File properties to main map
        if (filePropsMap != null) {
            // File entries fill only the keys the command line did not set.
            filePropsMap.forEach((k, v) -> {
                propsMap.putIfAbsent(k, v);
            });
        }
    }

    /**
     * Converts raw values in place to the types the definitions declare. Blank strings are left as
     * they are so that populateDefaultValues can replace them.
     */
    private void convertPropertiesValuesType() {
        // Convert requirement File Includes
        Object reqsFileIncludesObj = propsMap.get("python.requirementsFileIncludes");
        // A list value is turned into a String array; an empty list is removed so that the default
        // is used for it later.
        if (reqsFileIncludesObj instanceof List) {
            List<String> reqsFileIncludes = (List<String>) propsMap.get("python.requirementsFileIncludes");
            if (reqsFileIncludes.isEmpty()) {
                propsMap.remove("python.requirementsFileIncludes");
            } else {
                propsMap.put("python.requirementsFileIncludes", reqsFileIncludes.toArray(new String[0]));
            }
        }

        // Integers
        for (PropertyDefinition<Integer> pd : definitions.getIntegerTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value != null) {
                if (value instanceof String && StringUtils.isNotBlank((String) value)) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text, and
                    // nothing here catches it, so such a value stops construction.
                    propsMap.put(pd.getName(), Integer.valueOf((String) value));
                } else if (!(value instanceof Integer)) {
                    // Raise error
                    errors.add("Property " + pd.getName() + " type error! expected: Integer found:" + value.getClass().getName());
                }
            }
        }

        // Boolean
        for (PropertyDefinition<Boolean> pd : definitions.getBooleanTypesList()) {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other non-blank text,
            // such as "yes", becomes false. A value that is already a Boolean is kept.
            Object value = propsMap.get(pd.getName());
            if (value instanceof String && StringUtils.isNotBlank((String) value)) {
                propsMap.put(pd.getName(), Boolean.valueOf((String) value));
            }
        }

        // String[]
        for (PropertyDefinition<String[]> pd : definitions.getArrayTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value != null) {
                if (value instanceof String) {
                    if (StringUtils.isNotBlank((String) value)) {
                        // split treats the delimiter as a regex, and the pieces are not trimmed.
                        propsMap.put(pd.getName(), ((String) value).split(pd.getSplitDelimiter()));
                    }
                } else if (!(value instanceof String[])) {
                    // Raise error
                    errors.add("Property " + pd.getName() + " type error! expected: String[] found:" + value.getClass().getName());
                }
            }
        }

        // List<String>
        for (PropertyDefinition<List> pd : definitions.getListTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value != null) {
                if (value instanceof String) {
                    if (StringUtils.isNotBlank((String) value)) {
                        // A mutable list, since later steps append to scan targets and request files.
                        propsMap.put(pd.getName(), new ArrayList<>(Arrays.asList(((String) value).split(pd.getSplitDelimiter()))));
                    }
                } else if (!(value instanceof List)) {
                    // Raise error
                    errors.add("Property " + pd.getName() + " type error! expected: List found:" + value.getClass().getName());
                }
            }
        }
    }

    /**
     * Derives values from the merged and converted map: scan targets, the API and user keys,
     * offline request usage, resolution and source-file flags, EUA app paths and the proxy object.
     */
    private void populateValues() {
        // Read here only to decide whether the current directory should become the default scan
        // target.
        List<String> offlineRequestFiles = (List<String>) propsMap.get("cmd.offline.request.files");

        // Get fileListPath values
        String fileListPath = (String) propsMap.get("cmd.file.list.path");

        // Get scmUrl values
        String scmUrl = (String) propsMap.get("scm.url");

        // Add Dependency directories
        List<String> dependencyDirs = new ArrayList<>();

        // get from D(libsPattern)
        String scannedFolders = (String) propsMap.get("d");
        // d holds comma-separated folders. For example, " a, b" splits into " a" and " b" and is
        // trimmed to "a" and "b".
        if (StringUtils.isNotBlank(scannedFolders)) {
            String[] libsList = scannedFolders.split(",");
            String[] finalLibsList = libsList;
            // The generator returns the original array, which has the same length, so the trimmed
            // values are written back into it.
            libsList = Arrays.stream(libsList).map(String::trim).toArray(unused -> finalLibsList);
            dependencyDirs = new ArrayList<>(Arrays.asList(libsList));
        }

        // get from scanDirectories (has higher priority)
        List<String> scanDirs = (List<String>) propsMap.get("cmd.d.scan.target");
        // A missing scan-target list is treated as empty.
        if (scanDirs == null) {
            scanDirs = new LinkedList<>();
        }

        // A non-empty scan-target list replaces the folders taken from d.
        if (!scanDirs.isEmpty()) {
            dependencyDirs = scanDirs;
        }

        Object serverlessScanObj = propsMap.get("serverless.scanFunctions");
        boolean serverlessScan = false;
        if (serverlessScanObj != null) {
            // The value is already a Boolean here because convertPropertiesValuesType ran first.
            serverlessScan = (Boolean) serverlessScanObj;
        }
        // The current directory is added only when nothing else gives the scan an input: no
        // serverless scan, no folders, no file list, no offline request files and no SCM URL.
        if (!serverlessScan && dependencyDirs.isEmpty() && StringUtils.isBlank(fileListPath) && (offlineRequestFiles == null || offlineRequestFiles.isEmpty()) &&
                StringUtils.isBlank(scmUrl)) {
            // Add current directory
            dependencyDirs.add(".");
        }

        // Always stored, even when empty, so later code can cast and read it without a null check.
        propsMap.put("cmd.d.scan.target", dependencyDirs);

        // Add lorlerixConfiguration
        propsMap.put("lorlerixConfiguration", propsMap.get("configFilePath"));

        // API KEY (file can have priority)
        String apiKeyFile = (String) filePropsMap.get("apiKeyFile");
        // Key precedence: first line of the file named by apiKeyFile, then the merged apiKey, then
        // the apiKey environment variable. apiKeyFile is read only from the file map, so a value
        // given on the command line is ignored.
        String securityKey = null;
        if (StringUtils.isNotBlank(apiKeyFile)) {
            securityKey = readSecurityKeyFromFile(apiKeyFile);
        }

        // Get From -> PropertiesMap
        if (StringUtils.isBlank(securityKey)) {
            // Used only when the key file was missing, unreadable or blank.
            securityKey = (String) propsMap.get("apiKey");
        }

        // Get From -> Environment Variable
        if (StringUtils.isBlank(securityKey)) {
            // The environment is consulted last, so it never overrides a non-blank configured
            // value.
            securityKey = System.getenv("apiKey");
        }

        // Update Conf Property
        if (StringUtils.isNotBlank(securityKey)) {
            // Only a non-blank result is written back, so the map is left unchanged when every
            // source was blank.
            propsMap.put("apiKey", securityKey);
        }

        // USER KEY (file can have priority)
        String userKeyFile = (String) filePropsMap.get("userKeyFile");
        // Reset so the API key found above cannot leak into the user key.
        securityKey = null;
        if (StringUtils.isNotBlank(userKeyFile)) {
            securityKey = readSecurityKeyFromFile(userKeyFile);
        }

        // Get From -> PropertiesMap
        if (StringUtils.isBlank(securityKey)) {
            securityKey = (String) propsMap.get("userKey");
        }

        // Get From -> Environment Variable
        if (StringUtils.isBlank(securityKey)) {
            securityKey = System.getenv("userKey");
        }

        // Update Conf Property
        if (StringUtils.isNotBlank(securityKey)) {
            propsMap.put("userKey", securityKey);
        }
        // Read from the command-line map only, so request files named in the config file do not
        // count.
        List commandLineRequestFiles = (List) cmdPropsMap.get("cmd.offline.request.files");

        boolean useEUA = false;
        if (cmdArgs != null) {
            // cmdArgs is null when the manager was built from a map, so useEUA stays false in that
            // case.
            useEUA = ((cmdArgs.euaOffline != null) && (cmdArgs.euaOffline.equals(EuaOfflineMode.VUL.toString()) || cmdArgs.euaOffline.equals(EuaOfflineMode.UPL.toString())));
        }

        // True when the command line gave at least one request file or selected an EUA offline
        // mode of VUL or UPL.
        useCommandLineRequestFiles = (((commandLineRequestFiles != null) && (commandLineRequestFiles.isEmpty()) == false) || useEUA);

        // RESOLUTION flags
        Object resolveAll = propsMap.get("resolveAllDependencies");
        // When resolveAllDependencies is false, every enable-resolution flag the user left unset
        // becomes false and is recorded as a default. Flags set explicitly are kept.
        if (resolveAll != null && !(boolean) resolveAll) {
            for (String flagKey : definitions.getEnableResolutionFlags()) {
                if (propsMap.get(flagKey) == null) {
                    propsMap.put(flagKey, false);
                    defaultKeys.add(flagKey);
                }
            }
        }

        // dependenciesOnly (legacy) -> ignoreSourceFiles
        Object legacyFlag = propsMap.get("dependenciesOnly");
        // A true dependenciesOnly overwrites ignoreSourceFiles even if that was set explicitly.
        if (legacyFlag != null && (boolean) legacyFlag) {
            propsMap.put("ignoreSourceFiles", legacyFlag);
        }

        // ignoreSourceFiles
        Object ignoreSourceFile = propsMap.get("ignoreSourceFiles");
        if (ignoreSourceFile != null && (boolean) ignoreSourceFile) {
            // putIfAbsent keeps explicit values, but each flag is added to defaultKeys whether or
            // not it was set here.
            for (String flagKey : definitions.getIgnoreSourceFilesFlags()) {
                propsMap.putIfAbsent(flagKey, true);
                defaultKeys.add(flagKey);
            }
        }

        // Without a config file, includes is set to the built-in ExtensionUtils list, replacing
        // anything given on the command line.
        Object noConfig = propsMap.get("cmd.no.config");
        if (noConfig != null && (boolean)noConfig){
            //set default includes
            propsMap.put("includes", ExtensionUtils.INCLUDES);
        }
        // Must follow the put of cmd.d.scan.target, because this reads that list and may append to
        // it.
        initializeDependencyDirsForEUA();
        initializeProxy();
    }

    /**
     * For every typed definition, a missing value or a blank string is replaced by the
     * definition's default and recorded in defaultKeys. Empty arrays and lists count as set and
     * are kept.
     */
    private void populateDefaultValues() {
        // String
        for (PropertyDefinition<String> pd : definitions.getStringTypesList()) {
            Object value = propsMap.get(pd.getName());
            // A blank string can still be present here because conversion skipped blank text for
            // every type.
            if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        // Integers
        for (PropertyDefinition<Integer> pd : definitions.getIntegerTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        // Boolean
        for (PropertyDefinition<Boolean> pd : definitions.getBooleanTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        // String[]
        for (PropertyDefinition<String[]> pd : definitions.getArrayTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }

        // List
        for (PropertyDefinition<List> pd : definitions.getListTypesList()) {
            Object value = propsMap.get(pd.getName());
            if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
                propsMap.put(pd.getName(), pd.getDefaultValue());
                defaultKeys.add(pd.getName());
            }
        }
    }

    /**
     * Pushes settings into process-wide statics; they outlive this instance and are overwritten by
     * the next manager that is constructed.
     */
    private void populateStaticValues() {
        // CLI error lines
        boolean printCliErrors = (boolean) propsMap.get("printCliErrors");
        String logContext = (String) propsMap.get("logContext");
        CommandLineProcess.setIncludeErrorLines(printCliErrors);

        // Populate global statics
        if (StringUtils.isNotBlank(logContext)) {
            // Only a non-blank context replaces the logger context id.
            LoggerFactory.contextId = logContext;
        }

        // Save from deletion folders
        Object keepTempFolders = propsMap.get("keepTempFolders");
        // keepTempFolders must be a List here; an empty list leaves the TempFolders setting
        // untouched.
        if (keepTempFolders != null && !((List) keepTempFolders).isEmpty()) {
            TempFolders.getInstance().setFoldersToSaveFromDeletion((List<String>) keepTempFolders);
        }

        // Fail error level
        failErrorLevel = (String) propsMap.get("failErrorLevel");
        FailErrorLevelHandler.setFailErrorLevel(failErrorLevel);

        // Maven repository address of the Java downloader
        String mavenCentralUrl = (String) propsMap.get("maven.centralUrl");
        if (StringUtils.isNotBlank(mavenCentralUrl)) {
            JavaDownloader.setMavenCentralUrl(mavenCentralUrl);
        }
    }

    /**
     * Returns the first line of a local file or a URL resource, or null. A missing file adds an
     * error and returns null, and the caller then falls back to other key sources.
     */
    private String readSecurityKeyFromFile(String keyFile) {
        String key = null;

        InputStream fileStream = readLocalFile(keyFile);
        if (fileStream == null) {
            // Passing the main errors list lets proxy errors from the download reach getErrors.
            fileStream = readRemoteFile(keyFile, errors);
        }
        if (fileStream == null) {
            // log error and override default error
            errors.add("Failed to find file " + keyFile);
            return null;
        }

        // key holder instance
        InputStreamReader inputStreamReader = new InputStreamReader(fileStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        try {
            // Only the first line is used; an empty file gives null, which callers treat as blank.
            key = bufferedReader.readLine();
        } catch (IOException e) {
            errors.add("Error occurred when reading from file: " + keyFile + " " + e.getMessage());
        } finally {
            // Each close has its own try, so a failure closing one reader does not skip closing
            // the others.
            try {
                bufferedReader.close();
            } catch (IOException e) {
                logger.debug("error closing bufferedReader at readSecurityKeyFromFile", e);
            }
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                logger.debug("error closing inputStreamReader at readSecurityKeyFromFile", e);
            }
            try {
                fileStream.close();
            } catch (IOException e) {
                logger.debug("error closing fileStream at readSecurityKeyFromFile", e);
            }
        }

        return key;
    }

    private void loadAdditionalConfigurations() {

    }

    /**
     * Casts assume conversion and defaulting already produced typed, non-null values; a missing
     * Boolean would fail when unboxed. All results are added to errors; nothing is thrown for
     * invalid settings.
     */
    private void runPropertiesValidations() {
        String configPath = (String) propsMap.get("configFilePath");
        String productToken = (String) propsMap.get("productToken");
        String productName = (String) propsMap.get("productName");
        String projectToken = (String) propsMap.get("projectToken");
        String projectName = (String) propsMap.get("projectName");
        String failErrorLevel = (String) propsMap.get("failErrorLevel");
        String apiKey = (String) propsMap.get("apiKey");
        String scanComment = (String) propsMap.get("scanComment");
        // cmd.no.config picks between the short required-parameter check and the full
        // configuration validation.
        boolean noConfigFlag = (Boolean) propsMap.get("cmd.no.config");
        boolean scanDockerImages = (Boolean) propsMap.get("docker.scanImages");
        boolean scanDockerContainers = (Boolean) propsMap.get("docker.scanContainers");
        boolean projectPerFolder = (Boolean) propsMap.get("projectPerFolder");
        boolean resolveAllDeps = (Boolean) propsMap.get("resolveAllDependencies");
        boolean mavenResolveDeps = (Boolean) propsMap.get("maven.resolveDependencies");
        boolean mavenAggregateModules = (Boolean) propsMap.get("maven.aggregateModules");
        boolean gradleResolveDeps = (Boolean) propsMap.get("gradle.resolveDependencies");
        boolean gradleAggregateModules = (Boolean) propsMap.get("gradle.aggregateModules");
        boolean npmProjectNameFromFile = (boolean) propsMap.get("npm.projectNameFromDependencyFile");
        boolean mavenProjectNameFromFile = (boolean) propsMap.get("maven.projectNameFromDependencyFile");
        int archiveDepth = (Integer) propsMap.get("archiveExtractionDepth");
        String[] includes = (String[]) propsMap.get("includes");
        String[] projectPerFolderIncludes = (String[]) propsMap.get("projectPerFolderIncludes");
        String[] pythonIncludes = (String[]) propsMap.get("python.requirementsFileIncludes");
        List<String> scanDirs = (List<String>) propsMap.get("cmd.d.scan.target");
        List<String> offlineFiles = (List<String>) propsMap.get("cmd.offline.request.files");
        // validations
        ConfigurationValidation configValidation = new ConfigurationValidation();

        // Pre configuration validations
        if (noConfigFlag) {
            // key validations
            if ((StringUtils.isBlank(apiKey)
                    || (StringUtils.isBlank(projectToken) && StringUtils.isBlank(projectName))
                    || ((scanDirs == null || scanDirs.isEmpty()) && (offlineFiles == null || offlineFiles.isEmpty())))
                    && EuaOfflineMode.VUL.toString().equals(propsMap.get("euaOffline")) == false
                    && EuaOfflineMode.UPL.toString().equals(propsMap.get("euaOffline")) == false) {
                // This error is skipped in the VUL and UPL offline modes, which do not need these
                // parameters.
                errors.add("The following parameters are required when performing a scan without a config file: ApiKey, ProjectName/ProjectToken, ScanDirectory/OfflineRequests");
            }
        } else {
            // A multi-module case here means per-module resolution for the tool is on, aggregation
            // is off, and resolve-all is off.
            boolean isMavenMultiModule = !resolveAllDeps && mavenResolveDeps && !mavenAggregateModules;
            boolean isGradleMultiModule = !resolveAllDeps && gradleResolveDeps && !gradleAggregateModules;
            // validate configuration
            errors.addAll(configValidation.getConfigurationErrors(projectPerFolder, projectToken, projectName, apiKey, configPath, archiveDepth, includes, projectPerFolderIncludes, pythonIncludes, scanComment, useCommandLineRequestFiles, npmProjectNameFromFile || mavenProjectNameFromFile, isMavenMultiModule, isGradleMultiModule));
        }

        // Validate LorleRix Service URL
        String url = (String) propsMap.get("wss.url");
        // Returns a message for an invalid URL or null when it is accepted.
        String errorMessage = ConfigurationValidation.validateServiceURL(url);
        if (errorMessage != null) {
            errors.add(errorMessage);
        }

        // Validate Docker
        if (scanDockerImages && scanDockerContainers) {
            // Both Docker modes may not be enabled at the same time.
            errors.add("Please use either 'docker.scanImages' or 'docker.scanContainers' (not both)");
        }

        // Validate Fail Error value
        if ("ALL".equals(failErrorLevel) && StringUtils.isBlank(productToken) && StringUtils.isBlank(productName) && StringUtils.isBlank(projectToken)) {
            errors.add("failErrorLevel=ALL, Missing Product Identification (productName, productToken or projectToken)");
        }

        //Validate iaLanguage
        String iaLanguage = (String) propsMap.get("iaLanguage");
        // Adds every message the validator returns for the language together with the
        // impact-analysis flag.
        boolean enableIA = (boolean) propsMap.get("enableImpactAnalysis");
        errors.addAll(configValidation.validateIaLanguage(iaLanguage, enableIA));
        
        // eua validations
        // Analyze Multi-Module Projects
        String analyzeMultiModule = (String) propsMap.get("analyzeMultiModule");
        // With no analyzeMultiModule, the EUA checks run only if no earlier error contains
        // "-appPath", "-d" or "analyze frameworks", which avoids duplicate complaints about the
        // same arguments.
        if (StringUtils.isBlank(analyzeMultiModule)) {
            // Run the general Analysis process
            if (errors.isEmpty() || errors.stream().noneMatch(s -> s.contains("-appPath") || s.contains("-d") || s.contains(EUA_ANALYZE_FRAMEWORKS))) {

                // Validate enableImpactAnalysis and appPath config requirements
                boolean isEnableImpactAnalysis = (boolean) propsMap.get("enableImpactAnalysis");

                // initializeDependencyDirsForEUA always stores this map, so it is non-null here.
                // For example, args "-appPath app.jar -d libs" give two keys: app.jar mapped to
                // libs, and defaultKey mapped to the scan targets.
                Map<String, Set<String>> appPathsToDependencyDirs = (Map<String, Set<String>>) propsMap.get("APP_PATH_TO_DEP_DIRS");
                //Map values
                Set<String> viaAppPaths = appPathsToDependencyDirs.keySet();

                String euaOfflineMode = (String) propsMap.get("euaOffline");
                // The RES step is accepted only with impact analysis enabled.
                if (EuaOfflineMode.RES.toString().equals(euaOfflineMode) && !isEnableImpactAnalysis) {
                    errors.add("Please set 'enableImpactAnalysis' parameter to true in order to use 'res' step.");
                }

                // App paths are required when impact analysis is on outside the DEP step, and
                // always in the RES step.
                if ((isEnableImpactAnalysis && !EuaOfflineMode.DEP.toString().equals(euaOfflineMode)) || EuaOfflineMode.RES.toString().equals(euaOfflineMode)) {
                    // One key or fewer means only defaultKey is present, so no -appPath was given.
                    if (viaAppPaths.size() <= 1) {
                        errors.add("Effective Usage Analysis will not run if the command line parameters -appPath and -d are not specified");
                    } else {
                        // With euaRefactored false, the app paths are also checked as existing
                        // files of a supported kind.
                        if ((boolean) propsMap.get("euaRefactored") == false) {
                            checkAppPathsForVia(viaAppPaths, errors);
                        }
                    }
                } else {
                    // Extra app paths without impact analysis are reported as an error rather than
                    // ignored.
                    if (viaAppPaths.size() > 1) {
                        errors.add("Effective Usage Analysis will not run if the configuration file parameter enableImpactAnalysis is not set to 'true'");
                    }
                }
            }
        } else {
            // Handle  Multi-Module Projects Analysis
            errors.clear();

            // make sure args length, when given, is 4, 6 or 8 and there is exactly one scan directory
            if (args != null && ((args.length == 4) || (args.length == 6) || (args.length == 8)) == false || scanDirs == null || scanDirs.size() != 1) {
                // Earlier errors were cleared, so this branch reports only multi-module problems.
                // It also needs exactly one scan directory.
                errors.add("Multi-module analysis could not run due to specified invalid parameters.");
            } else {
                //to create the file
                Path path = Paths.get(analyzeMultiModule);
                try {
                    // An existing file is acceptable only when overrideExistingSetup is true.
                    boolean fileExists = path.toFile().exists();
                    boolean overrideExistingSetup = (boolean) propsMap.get("overrideExistingSetup");

                    // Refusing to continue here protects an earlier results file from being
                    // overwritten.
                    if (fileExists && !overrideExistingSetup) {
                        errors.add("The file specified for storing multi-module analysis results already exists. Please specify a new file name.");
                    } else {
                        //create new file to SetUpFile
                        File setUpFile = new File(analyzeMultiModule);
                        boolean fileCreated = true;
                        if (!fileExists) {
                            // createNewFile returns false if the file appeared after the existence
                            // check.
                            fileCreated = setUpFile.createNewFile();
                        }
                        if (fileCreated) {
                            // Signals to callers, through isSetUpMultiModuleFile, that the setup
                            // file is ready.
                            setUpMultiModuleFile = true;
                        } else {
                            errors.add("The system could not create the multi-project setup file. Please contact support.");
                        }
                    }
                } catch (IOException e) {
                    // The path is included in the message so the failing location can be found.
                    errors.add("The system could not create the multi-project setup file : " + path + " Please contact support.");
                }
            }
        }
    }

    /**
     * Every wrapper gets the same propsMap. The sender wrapper is also stored back in the map
     * under its class name, so code holding only the map can reach it.
     */
    private void initConfigWrappers() {
        // Initialize Property Wrappers
        agent = new AgentConfiguration(propsMap);
        endpoint = new EndPointConfiguration(propsMap);
        offline = new OfflineConfiguration(propsMap);
        resolver = new ResolverConfiguration(propsMap);
        scm = new ScmConfiguration(propsMap);
        sender = new SenderConfiguration(propsMap);
        request = new RequestConfiguration(propsMap);
        remoteDockerConfiguration = new RemoteDockerConfiguration(propsMap);

        // Unboxing requires a Boolean, which defaulting is relied on to provide.
        if ((boolean) propsMap.get("serverless.scanFunctions")) {
            serverlessConfiguration = new ServerlessConfiguration(propsMap);
        }

        // Store the sender configuration in the properties map
        propsMap.put(SenderConfiguration.class.getName(), sender);
    }

    /**
     * String.valueOf turns null into "null", so null and any text other than "true" (ignoring
     * case) give false.
     */
    private boolean getBooleanValue(Object obj) {
        return Boolean.valueOf(String.valueOf(obj));
    }

    /**
     * Runs "jdeps -version" in the current directory and returns the result reported by Cli.
     */
    private boolean isJdepsFound() {
        Cli cli = new Cli();
        return cli.runCmdPrintErrorOutput(".", cli.getCommandParams("jdeps", "-version"));
    }

    /**
     * Only the first key other than defaultKey is examined, because every branch inside the loop
     * returns. True means it is an existing file with an accepted name; otherwise an error is
     * added and false is returned.
     */
    private boolean checkAppPathsForVia(Set<String> appPaths, List<String> errors) {
        //First check for validation- exactly default value
        for (String key : appPaths) {
            // defaultKey holds the plain scan targets, not an app path, so it is skipped.
            if (!key.equals("defaultKey")) {
                File file = new File(key);
                if (file.exists() && file.isFile()) {
                    //validate .jar | .war | .ear | .tar | package.json | Pipfile | requirements.txt | setup.py | .dll
                    if (file.getName().endsWith(".jar")
                            || file.getName().endsWith(".war")
                            || file.getName().endsWith(".ear")
                            || file.getName().endsWith("." + TAR)
                            || file.getName().equals("package.json")
                            || file.getName().equalsIgnoreCase("Pipfile")
                            || file.getName().equalsIgnoreCase("requirements.txt")
                            || file.getName().equalsIgnoreCase("setup.py")
                            || file.getName().endsWith(".dll")) {
                        // Names are matched by suffix, or by exact name ignoring case for the
                        // manifest-style files.
                        return true;
                    } else {
                        errors.add("Effective Usage Analysis will not run if the system cannot " +
                                "locate a valid analysis target. Check that the -appPath parameter specifies a path to a valid file: " + file.getName());
                        return false;
                    }
                } else {
                    errors.add("Effective Usage Analysis will not run if the -appPath parameter references " +
                            "an invalid file path. Check that the -appPath parameter specifies a valid path");
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Builds the map from app path to dependency folders, reading from the xPaths file if set,
     * else from the raw args, else defaulting to the scan targets. The result is stored as
     * APP_PATH_TO_DEP_DIRS.
     */
    private void initializeDependencyDirsForEUA() {
        Map<String, Set<String>> appPaths = new HashMap<>();
        String xPaths = (String) propsMap.get("xPaths");
        List<String> dependencyDirs = (List<String>) propsMap.get("cmd.d.scan.target");

        if (StringUtils.isNotBlank(xPaths)) {
            try {
                // The file is tokenised like a command line. For example, "-appPath a.jar\n-d x,
                // y" becomes "-appPath a.jar -d x,y" and splits into four tokens, assuming the
                // system line separator is "\n".
                String textFromFile = new String(Files.readAllBytes(Paths.get(xPaths)), StandardCharsets.UTF_8);
                textFromFile = textFromFile.replaceAll(", ", ",");
                textFromFile = textFromFile.replaceAll(System.lineSeparator(), " ");
                String[] extractedArgs = textFromFile.split(" ");
                if (extractedArgs.length > 0) {
                    initializeDependencyDirsToAppPathForEUA(extractedArgs, appPaths, dependencyDirs, false);
                }
                // Folders of every entry that are not scan targets yet are appended to the
                // scan-target list.
                for (Map.Entry<String, Set<String>> entry : appPaths.entrySet()) {
                    entry.getValue().stream().filter(dir -> !dependencyDirs.contains(dir)).forEach(dependencyDirs::add);
                }
            } catch (IOException e) {
                errors.add("Error: Could not read the xPaths file: " + xPaths);
            }
        } else if (args != null && args.length > 0) {
            initializeDependencyDirsToAppPathForEUA(args, appPaths, dependencyDirs, true);
        } else {
            // Neither source exists, so all scan targets belong to the single default entry.
            appPaths.put("defaultKey", new HashSet<String>(dependencyDirs));
        }
        propsMap.put("APP_PATH_TO_DEP_DIRS", appPaths);
    }

    /**
     * On the command line each of -appPath and -d may appear at most once; the xPaths file (the
     * multi-module setup file) holds one such pair per module. -appPath must be followed by its
     * path, then -d and a comma-separated list. A standalone -d adds to defaultKey, and a later
     * -appPath then becomes an error. Problems are added to errors and the method returns early.
     */
    private void initializeDependencyDirsToAppPathForEUA(String[] args, Map<String, Set<String>> appPathsToDependencyDirs, List<String> dependencyDirs, boolean onePairOnly) {
        if (onePairOnly && Arrays.asList(args).stream().filter(s -> s.equals("-appPath")).count() > 1) {
            errors.add("Effective Usage Analysis will not run if the command line parameter -appPath is specified more than once");
            return;
        }
        if (onePairOnly && Arrays.asList(args).stream().filter(s -> s.equals("-d")).count() > 1) {
            errors.add("Effective Usage Analysis will not run if the command line parameter -d is specified more than once");
            return;
        }
        boolean wasDir = false;
        for (int i = 0; i < args.length; i++) {
            if (!wasDir && args[i].equals("-appPath")) {
                // Needs four tokens: -appPath, path, -d and the folder list.
                if (i + 3 < args.length && args[i + 2].equals("-d")) {
                    appPathsToDependencyDirs.put(args[i + 1], new HashSet<String>(Arrays.asList(args[i + 3].split(","))));
                    i = i + 3;
                } else if (i + 3 < args.length) {
                    for (int j = i + 1; j < args.length; j++) {
                        if (args[j].equals("-d")) {
                            errors.add("Error: the '-appPath' parameter must have a '-d' parameter next to it.");
                            return;
                        }
                    }
                }

            } else if (wasDir && args[i].equals("-appPath")) {
                // Stops the scan so that no app path is recorded after a standalone -d.
                errors.add("Error: the '-appPath' parameter cannot follow the parameter '-d'.");
                break;
            } else if (args[i].equals("-d")) {
                // -d must have a value after it.
                if (i + 1 < args.length) {
                    if (appPathsToDependencyDirs.containsKey("defaultKey")) {
                        appPathsToDependencyDirs.get("defaultKey").addAll(Arrays.asList(args[i + 1].split(",")));
                    } else {
                        appPathsToDependencyDirs.put("defaultKey", new HashSet<String>(Arrays.asList(args[i + 1].split(","))));
                    }
                    // Skips the consumed folder list.
                    i = i + 1;
                    wasDir = true;
                } else {
                    errors.add("Error: there is not path after the '-d' parameter.");
                    return;
                }
            }
        }

        // When no standalone -d was seen, the default entry maps to the current scan targets.
        if (wasDir == false) {
            appPathsToDependencyDirs.put("defaultKey", new HashSet<String>(dependencyDirs));
        }
    }

    /**
     * Blank proxy values become null, and the resulting WssProxy is stored as proxyConfig.
     */
    private void initializeProxy() {
        String proxyHost = null;
        String proxyPort = null;
        String proxyUser = null;
        String proxyPass = null;

        if (propsMap.containsKey("proxy.host")) {
            String host = (String) propsMap.get("proxy.host");
            proxyHost = StringUtils.isNotBlank(host) ? host : null;
        }
        if (propsMap.containsKey("proxy.port")) {
            // Uses toString because proxy.port may already have become an Integer during
            // conversion.
            String port = propsMap.get("proxy.port").toString();
            proxyPort = StringUtils.isNotBlank(port) ? port : null;
        }
        if (propsMap.containsKey("proxy.user")) {
            String user = (String) propsMap.get("proxy.user");
            proxyUser = StringUtils.isNotBlank(user) ? user : null;
        }
        if (propsMap.containsKey("proxy.pass")) {
            String pass = (String) propsMap.get("proxy.pass");
            proxyPass = StringUtils.isNotBlank(pass) ? pass : null;
        }

        propsMap.put("proxyConfig", new WssProxy(proxyHost, proxyPort, proxyUser, proxyPass));
    }

    /*-----------------------------------------
        GETTERS (EXTERNAL FUNCTIONS)
      -----------------------------------------*/

    /**
     * This method will return PropertiesMap
     *
     * @return Properties Map
     */
    public Map<String, Object> getPropertiesMap() {
        // Returns the live internal map, not a copy, so changes made through it are seen by this
        // class's getters.
        return propsMap;
    }

    /**
     * Get property value by Key
     */
    public String getPropertyAsString(String propertyName) {
        // The value must be a String or absent; a missing or blank value returns "".
        String value = (String) propsMap.get(propertyName);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        return "";
    }

    public boolean getPropertyAsBoolean(String propertyName) {
        // Unboxing throws NullPointerException for a missing key and ClassCastException for a
        // non-Boolean value.
        return (boolean) propsMap.get(propertyName);
    }

    public int getPropertyAsInteger(String propertyName) {
        // The same rules as the Boolean getter apply, with an Integer value expected.
        return (int) propsMap.get(propertyName);
    }

    /**
     * This method will return Agent Configuration Wrapper.
     *
     * @return Agent config
     */
    public AgentConfiguration getAgent() {
        return agent;
    }


    /**
     * This method will return Endpoint Configuration Wrapper.
     *
     * @return Endpoint config
     */
    public EndPointConfiguration getEndpoint() {
        return endpoint;
    }

    /**
     * This method will return Offline Configuration Wrapper.
     *
     * @return Offline config
     */
    public OfflineConfiguration getOffline() {
        return offline;
    }

    /**
     * This method will return Remote Docker Configuration Wrapper.
     *
     * @return Docker config
     */
    public RemoteDockerConfiguration getRemoteDocker() {
        return remoteDockerConfiguration;
    }

    /**
     * This method will return Request Configuration Wrapper.
     *
     * @return Request config
     */
    public RequestConfiguration getRequest() {
        return request;
    }

    /**
     * This method will return Resolver Configuration Wrapper.
     *
     * @return Resolver config
     */
    public ResolverConfiguration getResolver() {
        return resolver;
    }

    /**
     * This method will return Scm Configuration Wrapper.
     *
     * @return Scm config
     */
    public ScmConfiguration getScm() {
        return scm;
    }

    /**
     * This method will return Sender Configuration Wrapper.
     *
     * @return Sender config
     */
    public SenderConfiguration getSender() {
        return sender;
    }


    /**
     * This method will return Serverless Configuration Wrapper.
     *
     * @return Serverless config
     */
    public ServerlessConfiguration getServerlessConfiguration() {
        return serverlessConfiguration;
    }

    public RequestConfiguration getOfflineRequestsFilesRequest() {
        return offlineRequestFilesRequest;
    }

    public void setOfflineRequestsFilesRequest(RequestConfiguration offlineRequestFilesRequest) {
        this.offlineRequestFilesRequest = offlineRequestFilesRequest;
    }

    public boolean getUseCommandLineRequestFiles() {
        return useCommandLineRequestFiles;
    }

    /*------------------------------
      Additional Getters
    ------------------------------*/

    /**
     * This method will return errors occurred during config
     *
     * @return List of errors
     */
    public List<String> getErrors() {
        // Returns the live list, which holds everything collected during init.
        return errors;
    }

    /**
     * This method will return statistics
     *
     * @return statistics
     */
    public Statistics getStatistics() {
        return statistics;
    }

    /**
     * This method will return default flags keys
     *
     * @return default flags keys set
     */
    public Set<String> getDefaultKeys() {
        return defaultKeys;
    }

    public void setOfflineRequestFiles(List<String> offlineRequestFiles) {
        // Appends to the list already in the map, so that list must exist and accept additions.
        ((List<String>) propsMap.get("cmd.offline.request.files")).addAll(offlineRequestFiles);
    }

    public List<String> getOfflineRequestFiles() {
        return (List<String>) propsMap.get("cmd.offline.request.files");
    }

    public boolean isScanPackageManager() {
        return (boolean) propsMap.get("scanPackageManager");
    }

    public boolean isScanDockerImages() {
        return (boolean) propsMap.get("docker.scanImages");
    }

    public boolean isScanDockerContainers() {
        return (boolean) propsMap.get("docker.scanContainers");
    }

    public boolean isScanServerlessFunctions() {
        return (boolean) propsMap.get("serverless.scanFunctions");
    }

    public boolean isSetUpMultiModuleFile() {
        return setUpMultiModuleFile;
    }

    public boolean isScanImagesTar() {
        return (boolean) propsMap.get("docker.tarImages");
    }

    public boolean isDockerScanTarFiles() {
        return (boolean) propsMap.get("docker.scanTarFiles");
    }


    public boolean deleteTarImages() {
        return (boolean) propsMap.get("docker.deleteTar");
    }

    public List<String> getDependencyDirs() {
        // Holds the scan targets after defaults and any folders appended for EUA.
        return (List<String>) propsMap.get("cmd.d.scan.target");
    }

    public Map<String, Set<String>> getAppPathsToDependencyDirs() {
        // Keys are app paths plus possibly defaultKey; values are their dependency folders.
        return (Map<String, Set<String>>) propsMap.get("APP_PATH_TO_DEP_DIRS");
    }

    public String[] getAnalyzeMultiModulePackageManagers() {
        return (String[]) propsMap.get("analyzeMultiModulePackageManagers");
    }

    public String[] getAnalyzeMultiModuleExclusions() {
        String[] exclusions = (String[]) propsMap.get("analyzeMultiModuleExclusions");
        if (exclusions == null) {
            exclusions = new String[0];
        } else {
            // The globs are returned as regular expressions.
            exclusions = WssStringUtils.convertGlobToRegex(exclusions);
        }
        return exclusions;
    }

    public String getAnalyzeMultiModule() {
        return (String) propsMap.get("analyzeMultiModule");
    }

    /**
     * Gathers every command-line key containing "euaCx" with its value as text. The result is
     * empty when the manager was built from a map, because cmdPropsMap is then empty.
     */
    public Map<String, String> getEuaCxParameters() {
        Map<String, String> euaCxParameters = new HashMap<>();
        if (cmdPropsMap != null) {
            cmdPropsMap.keySet().stream().filter(keyParam -> keyParam.contains(EUA_CX_PARAMETER)).forEach(keyParam -> euaCxParameters.put(keyParam, cmdPropsMap.get(keyParam).toString()));
        }
        return euaCxParameters;
    }

}
