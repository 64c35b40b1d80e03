/*
 * Fetches a resource from a configured URL over HTTP, either with a default Jersey client or, once
 * a proxy has been set, through a client whose connections all open via that proxy.
 * downloadResource saves the response body in a download temp folder under the last segment of the
 * URL and records that path in resourcePath. getUrlContent reads the body as text instead and can
 * also copy it to a file. Subclasses decide how a downloaded file is hashed. The proxy must be set
 * before a download for that download to use it.
 */
package org.lorlerix.agent.utils.downloader;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.spi.service.ServiceConfigurationError;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

public abstract class BaseDownloader {

    /* --- Static members --- */
    public static final int CONNECT_TIMEOUT = 5 * 1000;
    /**
     * Both timeouts are in milliseconds, 5000 to connect and 30000 to read, and both
     * downloadResource and getUrlContent apply them.
     */
    public static final int READ_TIMEOUT = 30 * 1000;
    
    /* --- Members --- */
    private final Logger logger = LoggerFactory.getLogger(BaseDownloader.class);
    protected DependencyInfo dependencyInfo;
    private String url;
    /**
     * Set only by downloadResource when a response comes back, or by the setter, so after a failed
     * request it keeps its earlier value.
     */
    private String resourcePath;

	private Proxy proxy;
	
	/**
	 * Gives Jersey a factory that opens every HttpURLConnection through the given proxy instead of
	 * directly.
	 */
	public class ConnectionFactory implements
			HttpURLConnectionFactory {
		
		 Proxy proxy;
		
		 public ConnectionFactory(Proxy proxy) {
		        this.proxy = proxy;
		 } 

		@Override
		public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
			return (HttpURLConnection) url.openConnection(proxy);
		}
		
	}
    
    /*
    *  Constructors
    * */

    public BaseDownloader(DependencyInfo dependencyInfo, String url) {
        this.dependencyInfo = dependencyInfo;
        this.url = url;
    }

    /* --- Abstract methods --- */

    public abstract <T> T resolveResourceHash(File resourceFile);

    /* --- Public methods --- */

    public ClientResponse downloadResource() {

        ClientResponse response = null;

        // The temp folder is prepared on every call, even when url is empty and nothing is
        // downloaded.
        String resourcesTempFolder = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_DOWNLOAD_RESOURCES_FOLDER);
        File resourcesFolder = new File(resourcesTempFolder);

        // get the file
        if (StringUtils.isNotEmpty(url)) {
            Client client = null;
            try {
            	// The handler wraps ConnectionFactory, so every request this client makes goes
            	// through the proxy.
            	if (proxy == null) {
            		client = Client.create();
            	} else {
            		URLConnectionClientHandler handler = new URLConnectionClientHandler(
                            new ConnectionFactory(proxy));
            		client = new Client(handler);
            	}
            	
                client.setReadTimeout(READ_TIMEOUT);
                client.setConnectTimeout(CONNECT_TIMEOUT);

                // A non-2xx reply is still returned to the caller and is only logged at debug
                // level.
                response = client.resource(url).accept("application/json,text/html,application/xhtml+xml,application/xml").get(ClientResponse.class);
                if (response.getStatus() < 200 || response.getStatus() >= 300) {
                    // error reading content
                    logger.debug("Got {} status code from url {}.", response.getStatus(), url);
                }
            } catch (Exception | ServiceConfigurationError e) {
                // ServiceConfigurationError is an Error rather than an Exception, so it is caught
                // by name to keep a Jersey provider lookup failure from escaping; response stays
                // null on any failure.
                logger.warn("Could not reach the file located in: {}. Got an error: {}", url, e.getMessage());
                logger.debug("Detailed error:", e);
            } finally {
                if (client != null) {
                    client.destroy();
                }
            }
        }

        if (response!= null) {
            // The body is taken as a File and handed on with a target path in the temp folder
            // named after the URL's last segment, so a URL ending in /lib-1.0.jar targets
            // <folder>/lib-1.0.jar; this happens whatever the status code.
            resourcePath = FilesUtils.changeDownloadTemporaryName(response.getEntity(File.class),
                    resourcesFolder + File.separator + FilenameUtils.getName(url)).toString();
        } else {
            // Reached when url was empty or the request threw, and a null dependencyInfo skips the
            // log.
            if (dependencyInfo != null) {
                logger.debug("url is empty for {} {} ", dependencyInfo.getGroupId(), dependencyInfo.getArtifactId());
            }
        }

        return response;
    }

   

    /**
     * Returns the whole body as UTF-8 text with lines joined by "\n", so line endings become "\n"
     * and a final line break is dropped; any status other than 200, or any error, gives an empty
     * string. A non-null fileName also copies the body to that file by fetching the URL again.
     */
    public String getUrlContent(String fileName) {
     String urlData = "";
     HttpURLConnection connection = null;
	 try {
		    URL resourceUrl = new URL(url);
		    connection =  (HttpURLConnection)resourceUrl.openConnection();
		    connection.setReadTimeout(READ_TIMEOUT);
		    connection.setConnectTimeout(CONNECT_TIMEOUT);
		    int responseCode = connection.getResponseCode();
		    if(responseCode == 200) {
		    	try (InputStream inputStream = resourceUrl.openStream();
		    		BufferedReader reader = new BufferedReader(new InputStreamReader(
		    				inputStream, StandardCharsets.UTF_8));) {
		    		urlData = reader.lines().collect(Collectors.joining("\n"));
		    	}
		    	
		      if(fileName != null) {
				FileUtils.copyURLToFile(resourceUrl, new File(fileName));
		      }
		    }
		  } catch( Exception e) {
			 
		    logger.warn("Could not reach the file located in: {}. Got an error: {}", url, e.getMessage());
		  } finally {
			  if (connection != null) {
				  connection.disconnect();
			  }
		  }
	 return urlData;
    }

    /* --- Getters / setters  --- */

    public DependencyInfo getDependencyInfo() {
        return dependencyInfo;
    }

    public void setDependencyInfo(DependencyInfo dependencyInfo) {
        this.dependencyInfo = dependencyInfo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
    

}
