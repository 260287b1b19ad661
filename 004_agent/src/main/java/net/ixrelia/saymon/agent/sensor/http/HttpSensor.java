/*
 * Performs one HTTP request per reading and reports the status, headers, an optional body, and
 * timings split into a header phase and a body phase. getReadings builds a fresh client from the
 * request settings (timeouts, target and proxy credentials, SSL trust and protocols), builds the
 * request, and executes it. It then hands the entity to handleResponseBody, which decodes the
 * bytes, may decode XML again using its prolog encoding, and may convert XML to JSON. State lives
 * only in the final request settings and in the reading being filled, so each call stands alone.
 * Any failure along the way comes out as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.http;

import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;

import lombok.extern.slf4j.Slf4j;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.http.HttpSensorFactory.HttpRequestSensorReading;
import net.ixrelia.saymon.agent.task.Authentication;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.BearerToken;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.StandardAuthScheme;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.CredentialsProviderBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

@Slf4j
class HttpSensor implements Sensor {

    /**
     * Group 1 captures the encoding name from an XML prolog. At least one space-prefixed
     * attribute, such as version="1.0", must come before encoding for the pattern to match.
     */
    private static final Pattern XML_PROLOG_PATTERN = Pattern.compile("<\\?xml(?: \\w*=\".*\"\\s+)encoding=\"([^ ]*)\".*");

    /**
     * Methods that may carry the payload's request body; only these get an entity.
     */
    private final Set<String> bodyMethods = ImmutableSet.<String> builder()
            .add(Method.POST.name())
            .add(Method.PUT.name())
            .add(Method.PATCH.name())
            .build();

    /**
     * Methods that are sent without a body, even when the payload has one.
     */
    private final Set<String> nonBodyMethods = ImmutableSet.<String> builder()
            .add(Method.GET.name())
            .add(Method.HEAD.name())
            .add(Method.DELETE.name())
            .build();

    /**
     * Settings used unchanged for every reading this sensor takes.
     */
    private final HttpSensorRequest payload;

    HttpSensor(final HttpSensorRequest payload) {
        this.payload = payload;
    }

    @Override
    public BaseSensorReading getReadings() throws SensorException {

        // Filled step by step and returned only on success; any exception discards it.
        final HttpRequestSensorReading sensorReading = new HttpRequestSensorReading();
        // A new client, with its own connection manager, is built and closed on every reading, so
        // no connection is reused between readings.
        try (CloseableHttpClient httpClient = createHttpClient()) {
            ClassicHttpRequest request = createRequest();

            log.debug("--> Sending HTTP request (payload={})", payload);
            // Header time runs from just before execute until the status line and headers are
            // available.
            long startTime = System.currentTimeMillis();
            final CloseableHttpResponse response = httpClient.execute(request);
            sensorReading.statusCode = response.getCode();
            sensorReading.statusText = response.getReasonPhrase();
            // Repeated header names collapse to their first value, so two Set-Cookie headers keep
            // only the first one.
            sensorReading.headers = Arrays.stream(response.getHeaders())
                    .collect(Collectors.toMap(Header::getName,
                            Header::getValue,
                            (firstHeadValue, lastHeadValue) -> firstHeadValue));
            // Stays empty when the response carries no entity.
            String responseBody = "";
            sensorReading.responseTimeResponseMs = System.currentTimeMillis() - startTime;

            // Body time restarts here and is closed inside handleResponseBody once the bytes are
            // read and decoded.
            startTime = System.currentTimeMillis();
            final HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                responseBody = handleResponseBody(httpEntity, startTime, sensorReading);
            }

            // The total is the sum of both phases: 120 ms to the headers plus 30 ms for the body
            // gives 150 ms. Without an entity the body part stays 0.
            sensorReading.responseTimeMs = sensorReading.responseTimeResponseMs + sensorReading.responseTimeBodyMs;

            log.debug("<-- Received HTTP response: {} {} {}",
                    sensorReading.statusCode,
                    sensorReading.statusText,
                    StringUtils.isNotBlank(responseBody)
                            ? "\n" + StringUtils.abbreviate(responseBody, 1000) : "");
            return sensorReading;
        } catch (Exception ex) {
            // Every failure is wrapped, including I/O timeouts, bad URLs and charset errors, so
            // callers only ever see SensorException.
            throw new SensorException(ex);
        }
    }

    /**
     * Maps the payload's method, URL and headers onto a request. Any method outside the two sets,
     * such as OPTIONS, is rejected before the URL is parsed.
     */
    private ClassicHttpRequest createRequest() throws SensorException {

        ClassicRequestBuilder requestBuilder;
        final String methodName = payload.getHttpRequestMethod();
        if (nonBodyMethods.contains(methodName)) {
            requestBuilder = ClassicRequestBuilder.create(methodName);
        } else if (bodyMethods.contains(methodName)) {
            requestBuilder = ClassicRequestBuilder.create(methodName);
            final String httpRequestBody = payload.getHttpRequestBody();
            if (httpRequestBody != null) {
                // No content type is attached to the entity, so a Content-Type has to come from
                // the payload headers if the server needs one.
                HttpEntity httpEntity = new StringEntity(httpRequestBody, (ContentType) null);
                requestBuilder.setEntity(httpEntity);
            }
        } else
            throw new SensorException("Unsupported HTTP method: " + methodName);

        try {
            // A malformed URL is reported as a SensorException instead of an unchecked error.
            requestBuilder.setUri(new URI(payload.getHttpRequestUrl()));
        } catch (URISyntaxException ex) {
            throw new SensorException(ex);
        }

        for (Map.Entry<String, String> header : payload.getHttpRequestHeaders().entrySet())
            requestBuilder.addHeader(header.getKey(), header.getValue());

        return requestBuilder.build();
    }

    /**
     * Reads the whole entity into memory, decodes it, and records the body time, then applies the
     * include-body and force-parse options. It returns the decoded text even when the body is left
     * out of the reading, so getReadings can still log it.
     */
    private String handleResponseBody(final HttpEntity httpEntity,
                                      final long startTime,
                                      final HttpRequestSensorReading sensorReading) throws Exception {

        final String contentType = httpEntity.getContentType();
        // Any content type containing "xml" counts, for example text/xml or application/soap+xml.
        final boolean isXmlContent = contentType != null && contentType.contains("xml");
        String responseBody;

        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            httpEntity.writeTo(byteArrayOutputStream);
            // The charset the response declares, else UTF-8 (JSON's), never the platform's default.
            final Charset bodyCharset = ContentType.getCharset(ContentType.parseLenient(contentType), StandardCharsets.UTF_8);
            responseBody = byteArrayOutputStream.toString(bodyCharset);
            // Body time is taken after the first decode, so a second XML decode below is not
            // counted.
            sensorReading.responseTimeBodyMs = System.currentTimeMillis() - startTime;
            if (isXmlContent) {
                // Re-decode the body with the encoding declared in the XML prolog
                Matcher matcher = XML_PROLOG_PATTERN.matcher(responseBody);
                if (matcher.find()) {
                    try {
                        // The charset's canonical name is compared with the upper-cased prolog
                        // name. A prolog encoding="utf-8" becomes UTF-8 and matches a UTF-8
                        // decode, so no second decode happens. A different name decodes the same
                        // bytes again, and an encoding name Java does not know ends the reading
                        // with a SensorException.
                        String bodyCharsetName = bodyCharset.toString();
                        String matchedCharsetName = matcher.group(1).toUpperCase();
                        if (!bodyCharsetName.equals(matchedCharsetName))
                            responseBody = byteArrayOutputStream.toString(matchedCharsetName);
                    } catch (UnsupportedCharsetException ex) {
                        throw new SensorException(ex);
                    }
                }
            }
        }

        // Only an explicit false drops the body; null counts as include.
        if (!Boolean.FALSE.equals(payload.getIncludeResponseBody())) {
            sensorReading.body = responseBody;

            final HttpSensorRequest.ForceParse forceParse = payload.getForceParse();
            // The bare JSON media type, application/json, without its charset parameter.
            final String jsonContentType = MediaType.JSON_UTF_8.withoutParameters().toString();

            // XML conversion needs both the XML option and an XML content type; otherwise the body
            // is kept as received.
            if (forceParse == HttpSensorRequest.ForceParse.XML && isXmlContent) {
                try {
                    JSONObject jsonObject = XML.toJSONObject(sensorReading.body);
                    sensorReading.body = jsonObject.toString();
                    // The reported Content-Type is rewritten so consumers treat the converted body
                    // as JSON.
                    sensorReading.headers.put(HttpHeaders.CONTENT_TYPE, jsonContentType);
                } catch (JSONException ex) {
                    throw new SensorException(ex);
                }
            } else if (forceParse == HttpSensorRequest.ForceParse.JSON) {
                // Forcing JSON only relabels the content type; the body text is neither checked
                // nor changed.
                sensorReading.headers.put(HttpHeaders.CONTENT_TYPE, jsonContentType);
            }
        }
        return responseBody;
    }

    /**
     * Builds a client configured entirely from the payload. Target and proxy credentials go into
     * one provider, each scoped to its own host, so neither set is offered to the other host.
     */
    private CloseableHttpClient createHttpClient() throws Exception {
        HttpClientBuilder builder = HttpClients.custom();
        CredentialsProviderBuilder credsProviderBuilder = CredentialsProviderBuilder.create();

        // One timeout covers all three phases: 5 s in the payload allows up to 5000 ms each to
        // obtain a connection, to connect, and to wait for response data.
        long timeout = payload.getTimeout().toMillis();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(timeout))
                .setConnectTimeout(Timeout.ofMilliseconds(timeout))
                .setResponseTimeout(Timeout.ofMilliseconds(timeout))
                .build();
        builder.setDefaultRequestConfig(requestConfig);

        if (payload.getAuth().requireAuthorization()) {
            // The scope comes from the request URL, so these credentials are offered only to that
            // scheme, host and port.
            final HttpHost target = createHttpHost(payload.getHttpRequestUrl());
            addCredentials(credsProviderBuilder, target, payload.getAuth());
        }

        if (payload.isProxyEnabled()) {
            // The proxy URL must be set whenever the proxy is enabled, since URI.create fails on
            // null.
            final HttpHost proxy = createHttpHost(payload.getProxyUrl());
            builder.setProxy(proxy);

            if (payload.getProxyAuth().requireAuthorization())
                addCredentials(credsProviderBuilder, proxy, payload.getProxyAuth());
        }

        // Set even when no credentials were added, in which case none are offered.
        builder.setDefaultCredentialsProvider(credsProviderBuilder.build());

        configureSsl(builder, payload.isSslAllowUntrusted(), payload.getSslSupportedProtocols());
        return builder.build();
    }

    /**
     * Only the scheme, host and port of the URL are kept; path and query are ignored. A malformed
     * string throws IllegalArgumentException, which getReadings reports as a SensorException.
     */
    private static HttpHost createHttpHost(final String value) {
        final URI uri = URI.create(value);
        return HttpHost.create(uri);
    }

    /**
     * Registers one credential per scheme. AUTO recurses once per concrete scheme, so a single
     * AUTO setting yields NTLM, Bearer, Basic and Digest entries for the same host. Each sits
     * under its own scheme scope, so they do not replace one another.
     */
    private static void addCredentials(final CredentialsProviderBuilder credsProviderBuilder,
                                       final HttpHost host,
                                       final Authentication auth) {
        if (auth.getType() == Authentication.Type.AUTO) {
            addCredentials(credsProviderBuilder, host, Authentication.copy(auth, Authentication.Type.NTLM));
            addCredentials(credsProviderBuilder, host, Authentication.copy(auth, Authentication.Type.BEARER));
            addCredentials(credsProviderBuilder, host, Authentication.copy(auth, Authentication.Type.BASIC));
            addCredentials(credsProviderBuilder, host, Authentication.copy(auth, Authentication.Type.DIGEST));
            return;
        }

        final Credentials creds;
        final String authScheme;
        if (auth.getType() == Authentication.Type.NTLM) {
            // NTLM also passes the workstation and domain. NTLM, Basic and Digest all need a
            // non-null secret, because toCharArray is called on it.
            creds = new NTCredentials(auth.getUsername(),
                    auth.getSecret().toCharArray(),
                    auth.getWorkstation(),
                    auth.getDomain());
            authScheme = StandardAuthScheme.NTLM;
        } else if (auth.getType() == Authentication.Type.BEARER) {
            // The bearer token is taken from the username field, not from the secret.
            creds = new BearerToken(auth.getUsername());
            authScheme = StandardAuthScheme.BEARER;
        } else if (auth.getType() == Authentication.Type.BASIC) {
            creds = new UsernamePasswordCredentials(auth.getUsername(),
                    auth.getSecret().toCharArray());
            authScheme = StandardAuthScheme.BASIC;
        } else if (auth.getType() == Authentication.Type.DIGEST) {
            creds = new UsernamePasswordCredentials(auth.getUsername(),
                    auth.getSecret().toCharArray());
            authScheme = StandardAuthScheme.DIGEST;
        } else
            throw new IllegalArgumentException("Unsupported Authentication scheme:" + auth.getType());
        // A null realm matches any realm, while the scheme limits the entry to that one challenge
        // type.
        final AuthScope authScope = new AuthScope(
                host.getSchemeName(),
                host.getHostName(),
                host.getPort(),
                null,
                authScheme);

        credsProviderBuilder.add(authScope, creds);
    }

    /**
     * Replaces the client's connection manager with one whose https factory applies the trust and
     * protocol options.
     */
    private static void configureSsl(final HttpClientBuilder builder,
                                     final boolean trustAll,
                                     final Collection<String> supportedProtocols) throws SensorException {
        try {
            final SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();

            HostnameVerifier hostnameVerifier = null;
            if (trustAll) {
                // Trust-all accepts any certificate chain and turns off host name checks.
                // Otherwise the default trust material and host name verification apply.
                sslContextBuilder.loadTrustMaterial(new TrustAllStrategy());
                hostnameVerifier = new NoopHostnameVerifier();
            }

            final SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(
                    sslContextBuilder.build(),
                    supportedProtocols.isEmpty() ? null : supportedProtocols.toArray(new String[0]),
                    null,
                    hostnameVerifier);

            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslConnectionFactory)
                    .build();

            // The basic manager holds a single connection, which is enough because each client
            // sends one request.
            builder.setConnectionManager(new BasicHttpClientConnectionManager(socketFactoryRegistry));
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException ex) {
            throw new SensorException(ex);
        }
    }
}
