/*
 * Uploads a local file as the raw octet-stream body of an HTTP POST and returns a
 * FileUploadResponse holding a success flag, the collected messages and the last status code.
 * There are two parallel implementations: one uses the CloseableHttpClient API and the other uses
 * the older commons HttpClient API. Each has a shorter overload that passes no auth token. Both
 * follow redirects by hand: when a reply is 301, 302 or 307 with a Location header, the whole file
 * is posted again to that location, with at most two attempts in all. A proxy is taken from the
 * http.proxyHost and http.proxyPort system properties.
 */
package com.fenmemex.commons.fileutils.http;

import com.torrotix.commons.util.StringUtil;

import java.io.File;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpFileUtils {
	private static final Logger log = Logger.getLogger(HttpFileUtils.class);

	public static FileUploadResponse postFileToServer(CloseableHttpClient client,
			String url, 
			String authTokenHeaderName, 
			String authToken, 
			File file, 
			String fileType) {
		// These defaults reach the return unchanged when the file is null or does not exist, and
		// the message is then empty.
		boolean uploaded = true;
		Integer status = null;
		final StringBuilder sb = new StringBuilder();

        
        if (file != null && file.exists()){
            // Status is preset so the unboxing after the loop cannot hit a null when url is null
            // on entry and the loop body never runs.
            status = HttpStatus.SC_OK;
            String logInfo = null;

            try {
                // Two attempts cover the first post plus one redirect; the post-increment compares
                // 0 and then 1. Example: A replies 302 to B, and the second attempt posts to B. If
                // B also redirects, url becomes B's location but the loop stops, and status 302 is
                // reported as a failure.
                final int MAX_TRY_COUNT = 2;
                int tryCount = 0;
                while (url != null && tryCount++ < MAX_TRY_COUNT) {
                    HttpPost method = null;
                    try {
                        method = new HttpPost(url); 
                        
                        log.debug("Uploading attempt " + tryCount + " of " + fileType + " '"+file+"' to "+url);

                        // The header is added whenever a name is given, even if the token is null.
                        if (authTokenHeaderName != null)
                            method.addHeader(authTokenHeaderName, authToken);
                        
                        // A fresh entity is built on each attempt, so a redirected re-post reads
                        // the file from disk again.
                        FileEntity fileEntity = new FileEntity(file, "application/octet-stream");
                        method.setEntity(fileEntity);
                        
                        String proxyHost = System.getProperty("http.proxyHost");
                        if (!StringUtil.isEmpty(proxyHost)) {
                            // The port defaults to 80 when unset. A non-numeric value throws
                            // NumberFormatException, which is a RuntimeException and so is logged
                            // and rethrown rather than turned into a response.
                            int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
                            log.debug("Setting " + fileType + " upload to use proxy " + proxyHost + ":" + proxyPort);
                            RequestConfig requestConfig = RequestConfig.custom()
                                    .setProxy(new HttpHost(proxyHost, proxyPort))
                                    .build();
                            method.setConfig(requestConfig);
                        }
                        
                        // An IOException from execute leaves the loop and becomes a status 500
                        // response in the generic catch below.
                        CloseableHttpResponse response = client.execute(method);
                        status = response.getStatusLine().getStatusCode();
                        try {
                            // The body is read before the entity is consumed. Each attempt
                            // overwrites it, so only the last reply's body can be added to a
                            // failure message.
                            logInfo = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
                            
                            Header locationHeader = response.getFirstHeader("location");
                            // Only these three codes are followed. Any other 3xx, or a redirect
                            // with no Location header, ends the loop and counts as a failure
                            // because it lies outside 2xx.
                            if ((status == HttpStatus.SC_MOVED_PERMANENTLY || 
                                    status == HttpStatus.SC_MOVED_TEMPORARILY ||
                                    status == HttpStatus.SC_TEMPORARY_REDIRECT
                                    ) && locationHeader != null) {
                                method.releaseConnection();
                                url = locationHeader.getValue();
                            }
                            else {
                                // A null url ends the loop after any reply that is not followed.
                                url = null;
                            }
                            
                            // The entity is consumed and the response closed before the next
                            // attempt, so that request's resources are released whether or not it
                            // redirects.
                            EntityUtils.consume(response.getEntity());
                        } finally {
                            response.close();
                        }
                    }
                    finally {
                        if (method != null) {
                            method.releaseConnection();
                        }
                    }
                }
                
                // Status is unboxed here; 200 through 299 counts as success. Example: 201
                // succeeds, and a 302 left after the last attempt fails.
                uploaded = 200 <= status && status < 300;

                String message = "Upload of " + fileType + " '" + file + "' "
                    + (uploaded ? "succeeded" : "failed");
                log.debug(message);
                appendMessage(sb, message);
                // The server's reply body is added only on failure, after the summary line.
                if (!uploaded && logInfo != null) {
                    appendMessage(sb, logInfo);
                }
            }
            catch (RuntimeException e) {
                // Runtime exceptions are logged without a stack trace and propagate, so the caller
                // gets no response object in that case.
                log.error("Unable to upload " + fileType + " file to server at " + url + " : " + e);
                throw e;
            }
            catch (Exception e) {
                // Checked exceptions become a failed result with status 500. The message names the
                // url being tried when the failure happened, which may be a redirect target.
                status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                String message = "Unable to upload " + fileType + " file to server at " + url + " : " + e;
                log.error(message, e);
                appendMessage(sb, message);
                uploaded = false;
            }
            // This only logs; the returned message was already built above.
            if (! uploaded) {
                String message = "Transfer of " + fileType + " was not successful. Server returned status '" + status + "'"; 
                log.error(message);
            }
            else if (log.isDebugEnabled()) {
                String message = fileType + " posted successfully";
                log.debug(message);
            }
        }
        
		return new FileUploadResponse(uploaded, sb.toString(), status);
	}
	
	public static FileUploadResponse postFileToServer(CloseableHttpClient client,
			String url, 
			File file, 
			String fileType) {
		return postFileToServer(client, url, null, null, file, fileType);
	}
	
    /**
     * Follows the same flow as the CloseableHttpClient variant. The differences are that the
     * header is guarded by StringUtil.isEmpty, redirects are turned off on the method, and the
     * proxy is set on the client itself rather than per request.
     */
    public static FileUploadResponse postFileToServer(HttpClient client, String url, String authTokenHeaderName, String authToken, File file, String fileType)
    {
        boolean uploaded = true;
        Integer status = null;
        StringBuilder sb = new StringBuilder();
        if ((file != null) && file.exists()) {
            status = HttpStatus.SC_OK;
            String logInfo = null;
            try
            {
                final int MAX_TRY_COUNT = 2;
                int tryCount = 0;
                while ((url != null) && (tryCount++ < MAX_TRY_COUNT))
                {
                    PostMethod method = null;
                    try {
                        method = new PostMethod(url);
                        log.debug("Uploading attempt " + tryCount + " of "+ fileType +" '" + file + "' to " + url);
                        // Keeps redirect replies visible to the manual loop instead of letting the
                        // method handle them.
                        method.setFollowRedirects(false);
                        if (!StringUtil.isEmpty(authTokenHeaderName)) {
                            method.addRequestHeader(authTokenHeaderName, authToken);
                        }
                        final FileRequestEntity fileEntity = new FileRequestEntity(file, "application/octet-stream");
                        method.setRequestEntity(fileEntity);

                        final String proxyHost = System.getProperty("http.proxyHost");
                        if (!StringUtil.isEmpty(proxyHost)) {
                            final int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
                            log.debug("Setting " + fileType + " upload to use proxy " + proxyHost + ":" + proxyPort);
                            // This changes the passed client's host configuration, so the proxy
                            // stays set for later requests made with the same client.
                            client.getHostConfiguration().setProxy(proxyHost, proxyPort);
                        }

                        // executeMethod returns the status directly. An IOException here goes to
                        // the generic catch and becomes status 500.
                        status = client.executeMethod(method);
                        // The body is read before releaseConnection runs, either on the redirect
                        // branch or in the finally block.
                        logInfo = method.getResponseBodyAsString();
                        // Client doesn't handle redirects so handle manually
                        org.apache.commons.httpclient.Header locationHeader = method.getResponseHeader("location");
                        if (((status == HttpStatus.SC_MOVED_PERMANENTLY)
                                || (status == HttpStatus.SC_MOVED_TEMPORARILY)
                                || (status == HttpStatus.SC_TEMPORARY_REDIRECT))
                                && (locationHeader != null)) {
                            method.releaseConnection();
                            url = locationHeader.getValue();
                        }
                        else {
                            url = null;
                        }
                    } finally {
                        if (method != null)
                            method.releaseConnection();
                    }
                }
                uploaded = ((status >= 200) && (status < 300));
                String message = "Upload of " + fileType + " '" + file + "' " + (uploaded ? "succeeded" : "failed");
                log.debug(message);
                appendMessage(sb, message);
                if (!uploaded && (logInfo != null)) {
                    appendMessage(sb, logInfo);
                }
            }
            catch (RuntimeException e) {
                log.error("Unable to upload " + fileType + " file to server at " + url + " : " + e);
                throw e;
            }
            catch (Exception e) {
                status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                String message = "Unable to upload " + fileType + " file to server at " + url + " : " + e;
                log.error(message, e);
                appendMessage(sb, message);
                uploaded = false;
            }
            if (!uploaded) {
                String message = "Transfer of " + fileType + " was not successful. Server returned status '" + status + "'";
                log.error(message);
            }
            else if (log.isDebugEnabled()) {
                String message = fileType + " posted successfully";
                log.debug(message);
            }
        }
        return new FileUploadResponse(uploaded, sb.toString(), status);
    }

    /**
     * Unlike the CloseableHttpClient overload, this one passes empty strings rather than nulls for
     * the header name and token.
     */
    public static FileUploadResponse postFileToServer(HttpClient client, String url, File file, String fileType)
    {
        return postFileToServer(client, url, "", "", file, fileType);
    }

    /**
     * Skips null and blank messages, trims the rest and ends each with ". ". For example, "Upload
     * of log 'f' failed" followed by a body of " bad request " builds "Upload of log 'f' failed.
     * bad request. ".
     */
    private static void appendMessage(StringBuilder sb, String message) {
        if (message != null) {
            message = message.trim();
            if (message.length() > 0) {
                sb.append(message);
                sb.append(". ");
            }
        }
    }    
}
