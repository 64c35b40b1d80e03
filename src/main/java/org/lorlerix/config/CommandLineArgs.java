package org.lorlerix.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The command line: "-name value" pairs. The named flags below go to their setting names;
 * any other "-name value" is passed on as the setting "name" (for example -wss.url or
 * -enableImpactAnalysis). A flag without a value means "true".
 */
public class CommandLineArgs {

    public String configFilePath = "DEFAULT";
    public String noConfig = "false";
    public String envConfig = "false";
    public String euaOffline;

    private final Map<String, Object> values = new HashMap<>();

    public void parseCommandLine(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-") || args[i].length() == 1) {
                continue;
            }
            String flag = args[i].substring(1);
            String value = "true";
            if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                value = args[++i];
            }
            switch (flag) {
                case "c":
                    configFilePath = value;
                    break;
                case "noConfig":
                    noConfig = value;
                    break;
                case "envConfig":
                    envConfig = value;
                    break;
                case "euaOffline":
                    euaOffline = value;
                    break;
                case "d":
                    values.put("cmd.d.scan.target", splitList(value));
                    break;
                case "requestFiles":
                    values.put("cmd.offline.request.files", splitList(value));
                    break;
                case "f":
                    values.put("cmd.file.list.path", value);
                    break;
                case "product":
                    values.put("productName", value);
                    break;
                case "project":
                    values.put("projectName", value);
                    break;
                case "appPath":
                    // read from the raw arguments with its -d by the configuration manager
                    break;
                default:
                    values.put(flag, value);
            }
        }
    }

    /**
     * The settings given on the command line; a new map on each call.
     */
    public Map<String, Object> getValuesAsMap() {
        Map<String, Object> map = new HashMap<>(values);
        map.put("configFilePath", configFilePath);
        map.put("cmd.no.config", noConfig);
        if (euaOffline != null) {
            map.put("euaOffline", euaOffline);
        }
        return map;
    }

    private static List<String> splitList(String value) {
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
