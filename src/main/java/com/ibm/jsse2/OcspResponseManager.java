package com.ibm.jsse2;

import com.ibm.security.cert.CertId;
import com.ibm.security.cert.OCSP;
import com.ibm.security.cert.OCSPResponse;
import com.ibm.security.cert.ResponderId;
import com.ibm.security.util.Cache;
import com.ibm.security.x509.PKIXExtensions;
import com.ibm.security.x509.SerialNumber;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.cert.Extension;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sun.security.action.GetBooleanAction;
import sun.security.action.GetIntegerAction;
import sun.security.action.GetPropertyAction;

/**
 * Manager to hold OCSP response information and provide capability of
 * fetching/caching status data from an OCSP responder.
 */
final class OcspResponseManager {
    private static final int POOL_SIZE = 8;
    private static final int DEFAULT_CACHE_SIZE = 256;
    private static final int DEFAULT_LIFETIME = 3600;

    // Thread pool loses threads after keepAliveTime
    private final ScheduledThreadPoolExecutor executor;

    private final Cache<CertId, OcspResponseInfo> responseCache;
    private final URI responderUri;
    private final boolean overrideResponder;
    private final boolean omitRequestExtensions;
    private final int cacheLifetime;
    private final int cacheSize;

    private static final String[] stringTable = decodeStrings(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
    }, new int[] {24, 57, 83, 63, 105});

    /**
     * Decode a table of strings, each stored with its characters XOR-ed
     * with the repeating five-element key.
     */
    private static String[] decodeStrings(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Create an instance of the OCSP response cache.
     */
    OcspResponseManager() {
        int cSize = (Integer) AccessController.doPrivileged(
            new GetIntegerAction(
                    stringTable[11],
                    DEFAULT_CACHE_SIZE));
        this.cacheSize = cSize > 0 ? cSize : 0;

        int cLife = (Integer) AccessController.doPrivileged(
            new GetIntegerAction(
                    stringTable[13],
                    DEFAULT_LIFETIME));
        this.cacheLifetime = cLife > 0 ? cLife : 0;

        String uriStr =
            GetPropertyAction.privilegedGetProperty(
                    stringTable[10]);
        URI tmpUri = null;
        try {
            tmpUri = ((uriStr != null) && !uriStr.isEmpty()) ?
                    new URI(uriStr) : null;
        } catch (URISyntaxException urise) {
            // Ignore syntax error
        }
        this.responderUri = tmpUri;

        this.overrideResponder =
                (Boolean) AccessController.doPrivileged(
                        new GetBooleanAction(stringTable[12]));
        this.omitRequestExtensions =
                (Boolean) AccessController.doPrivileged(
                        new GetBooleanAction(stringTable[14]));

        executor = new ScheduledThreadPoolExecutor(POOL_SIZE,
                new ThreadFactory() {

               @Override
                public Thread newThread(Runnable r) {
                    Thread t = Executors.defaultThreadFactory().newThread(r);
                    t.setDaemon(true);
                    return t;
                }
        }, new ThreadPoolExecutor.DiscardPolicy());
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(
                false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(
                false);
        executor.setKeepAliveTime(5000L, TimeUnit.MILLISECONDS);
        executor.allowCoreThreadTimeOut(true);
        this.responseCache = Cache.newSoftMemoryCache(cacheSize,
                cacheLifetime);

    }

    /**
     * Return the current default lifetime in the cache (in seconds)
     * @return the cache entry lifetime.
     */
    int getCacheLifetime() {
        return cacheLifetime;
    }

    /**
     * Return the current default cache size
     * @return the current default cache size
     */
    int getCacheSize() {
        return cacheSize;
    }

    /**
     * Return the current default responder URI.
     * The default responder URI is the one used if none is specified
     * in a status request.
     *
     * @return the current default responder URI.
     */
    URI getResponderUri() {
        return responderUri;
    }

    /**
     * Return the override-responder option.
     * When this is set to true, the default responder overrides
     * the OCSP Responder specified by the server's certificate.
     *
     * @return true if the default responder overrides the server certificate's
     * responder, false if it only applies if no responder is provided.
     */
    boolean isOverrideResponder() {
        return overrideResponder;
    }

    /**
     * Return the omit-extension option.
     * When this is set to true, no request extensions will be
     * added to the OCSP request sent by this manager.
     *
     * @return the value of the omit-extensions option.
     */
    boolean isOmitRequestExtensions() {
        return omitRequestExtensions;
    }

    /**
     * Clear all entries from the cache.
     */
    void clearCache() {
        if (SSLLogger.isOn &&
                SSLLogger.isOn(stringTable[61])) {
            SSLLogger.fine(
                    stringTable[60]);
        }
        responseCache.clear();
    }

    /**
     * Obtain the current number of entries in the cache.
     *
     * @return the current number of entries in the cache.
     */
    int getEntryCount() {
        return responseCache.size();
    }

    /**
     * Determine the URI for fetching OCSP responses.
     *
     * @param cert the {@code X509Certificate} from which to derive the
     * context for responder URI selection.
     *
     * @return the URI for fetching OCSP responses, or null if there
     * isn't one.
     */
    URI findResponderUri(X509Certificate cert) {
        Objects.requireNonNull(cert);
        URI finalUri;

        // Check for an OCSP No-Check extension first
        if (cert.getExtensionValue(
                PKIXExtensions.OCSPNoCheck_Id.toString()) != null) {
            finalUri = null;
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[58])) {
                SSLLogger.fine(
                        stringTable[57]);
            }
        } else if (responderUri != null && overrideResponder) {
            finalUri = responderUri;
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[59])) {
                SSLLogger.fine(stringTable[56] +
                        finalUri);
            }
        } else {
            finalUri = OCSP.getResponderURI(cert);
            if (finalUri == null) {
                finalUri = responderUri;
            }
        }

        return finalUri;

    }

    /**
     * Shut down this response manager.  Once shut down, no tasks can be
     * submitted.
     */
    void shutdown() {
        if (SSLLogger.isOn &&
                SSLLogger.isOn(stringTable[55])) {
            SSLLogger.fine(
                    stringTable[53] +
                    executor.getActiveCount() +
                    stringTable[54]);
        }
        executor.shutdown();
    }

    /**
     * Helper class to provide status response type-safe data for TLS
     * status responses.  This is used by stapling code to hold the
     * response data along with the extension parameters.
     */
    static final class CertStatusResult {
        final ExtensionType extensionType;
        final CertStatusExtension.CertStatusType responseType;
        final CertStatusExtension.CertStatusItem requestItem;
        final Map<X509Certificate, byte[]> responses;

        CertStatusResult(ExtensionType eType,
                CertStatusExtension.CertStatusType respType,
                CertStatusExtension.CertStatusItem reqItem,
                Map<X509Certificate, byte[]> batch) {
            extensionType = eType;
            responseType = respType;
            requestItem = reqItem;
            responses = batch;
        }
    }

    /**
     * Fetch OCSP responses for the specified certificate chain and
     * certificate status request extension parameters.
     * <p>
     * Responses found in the cache are used directly; the others are
     * queried from responders by tasks run on the executor.
     *
     * @param responseType the status type to fetch, OCSP or OCSP_MULTI.
     * @param statusRequest the client-supplied status request item.
     * @param chain the target certificate chain.
     * @param timeout the maximum time to wait for the fetch tasks.
     * @param timeUnit the unit of {@code timeout}.
     *
     * @return an unmodifiable map of {@code X509Certificate} and {@code byte[]}
     * objects representing the OCSP responses for the client in DER format.
     * This map will also be empty if no responses were fetched.
     */
    Map<X509Certificate, byte[]> fetchResponses(
            CertStatusExtension.CertStatusType responseType,
            CertStatusExtension.CertStatusItem statusRequest,
            X509Certificate[] chain,
            long timeout, TimeUnit timeUnit) {

        // Create the response map
        Map<X509Certificate, byte[]> responseMap = new HashMap<>();

        // Create the list of tasks and submit them to the pool
        List<Callable<CertStatusRequest>> queuedTasks = new ArrayList<>();

        if (SSLLogger.isOn &&
                SSLLogger.isOn(stringTable[40])) {
            SSLLogger.fine(stringTable[41] +
            responseType + stringTable[38] +
            chain.length);
        }

        // If the certificate chain length is less than two, then we
        // have no CA certificates in the chain, so we just return the
        // empty map.
        if (chain.length < 2) {
            return Collections.emptyMap();
        }

        // Do OCSP or OCSP_MULTI processing.  OCSP must use the first
        // certificate's issuer.

        if (responseType == CertStatusExtension.CertStatusType.OCSP) {
            try {
                CertStatusExtension.OcspStatusItem statReq =
                        (CertStatusExtension.OcspStatusItem)statusRequest;

                CertId cid = new CertId(chain[1], new SerialNumber(
                        chain[0].getSerialNumber()));

                // Check the response cache
                OcspResponseInfo cachedResp =
                    lookupCachedResponse(cid, statReq);
                if (cachedResp != null) {
                    responseMap.put(chain[0], cachedResp.encoded);
                } else {
                    CertStatusRequest csr = new CertStatusRequest(
                        chain[0], cid);
                    queuedTasks.add(new OcspFetchTask(csr, statReq));
                }
            } catch (IOException copse) {
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(stringTable[45])) {
                    SSLLogger.fine(
                            stringTable[42], copse);
                }
            }
        } else if (responseType == CertStatusExtension.CertStatusType.OCSP_MULTI) {
            CertStatusExtension.OcspStatusItem statReq =
                    (CertStatusExtension.OcspStatusItem)statusRequest;
            for (int i = 0; i < chain.length - 1; i++) {
                try {
                    CertId cid = new CertId(chain[i + 1], new SerialNumber(
                            chain[i].getSerialNumber()));

                    // Check the response cache
                    OcspResponseInfo cachedResp =
                            lookupCachedResponse(cid, statReq);
                    if (cachedResp != null) {
                        responseMap.put(chain[i], cachedResp.encoded);
                    } else {
                        CertStatusRequest csr = new CertStatusRequest(
                                chain[i], cid);
                        queuedTasks.add(new OcspFetchTask(csr, statReq));
                    }
                } catch (IOException copse) {
                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(stringTable[52])) {
                        SSLLogger.fine(
                                stringTable[39], copse);
                    }
                }
            }
        } else {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[46])) {
                SSLLogger.fine(
                        stringTable[47] + responseType);
            }
        }

        // Submit the tasks and collect the responses.  Add them to the
        // response map.  Wait at most until the timeout occurs.
        if (!queuedTasks.isEmpty()) {
            try {
                for (Future<CertStatusRequest> f : executor.invokeAll(
                        queuedTasks, timeout, timeUnit)) {
                    if (f.isDone() && !f.isCancelled()) {
                        CertStatusRequest statRequest = f.get();
                        if ((statRequest != null) &&
                                (statRequest.response != null)) {
                            responseMap.put(statRequest.certificate,
                                    statRequest.response.encoded);
                        } else {
                            if (SSLLogger.isOn &&
                                    SSLLogger.isOn(stringTable[44])) {
                                SSLLogger.fine(
                                        stringTable[48]);
                            }
                        }
                    } else if (f.isCancelled()) {
                        if (SSLLogger.isOn &&
                                SSLLogger.isOn(stringTable[49])) {
                            SSLLogger.fine(
                                    stringTable[50]);
                        }
                    }
                }
            } catch (InterruptedException | ExecutionException exc) {
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(stringTable[43])) {
                        SSLLogger.fine(
                                stringTable[51], exc);
                    }
                }
            }
        }

        // We may have a Map with zero or more entries, so we return
        // an unmodifiable view.
        return Collections.unmodifiableMap(responseMap);
    }

    /**
     * A class representing the status for a single certificate in the
     * generated OCSP response.  This class contains the certificate
     * itself, the {@code CertId} used to identify the certificate
     * in the responder query, the URI of the responder queried to obtain
     * the OCSP status, and the received OCSP response.
     */
    class CertStatusRequest {
        final X509Certificate certificate;
        final CertId certId;
        final URI responderUri;
        OcspResponseInfo response;

        private static final String[] stringTable = decodeStrings(new String[] {
                "", "", "", "", "", "", ""
        }, new int[] {3, 20, 121, 108, 39});

        // Constructor
        CertStatusRequest(X509Certificate cert, X509Certificate issuerCert)
                throws IOException {
            this(cert, new CertId(issuerCert,
                    new SerialNumber(cert.getSerialNumber())));
        }

        CertStatusRequest(X509Certificate cert, CertId certId) {
            certificate = cert;
            this.certId = certId;
            responderUri = findResponderUri(certificate);
            response = null;
        }

        CertStatusRequest(CertStatusRequest orig) {
            certificate = orig.certificate;
            certId = orig.certId;
            responderUri = orig.responderUri;
            response = null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(stringTable[4]);
            sb.append(stringTable[2]).
                append(certificate.getSubjectX500Principal());
            sb.append(stringTable[0]).
                append(certificate.getSerialNumber());
            sb.append(stringTable[5]).
                append(responderUri);
            sb.append(stringTable[6]).
                append((response != null) ?
                        response.encoded.length + stringTable[1] : stringTable[3]);

            return sb.toString();
        }
    }

    /**
     * The callable task that manages querying responders and collecting
     * the returned responses for the cert status request.  It uses the
     * responder URI determined for the request.  If the request has no
     * responder URI, the request is returned without a response.
     * <p>
     * Only responses with a status of SUCCESSFUL are stored in the
     * request and cached.
     */
    class OcspFetchTask implements Callable<CertStatusRequest> {
        CertStatusRequest request;
        CertStatusExtension.OcspStatusItem statusRequest;
        List<Extension> extensions;
        List<ResponderId> responderIds;

        private static final String[] stringTable = decodeStrings(new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        }, new int[] {98, 125, 10, 105, 121});

        public OcspFetchTask (CertStatusRequest cReq,
                CertStatusExtension.OcspStatusItem osReq) {
            request = Objects.requireNonNull(cReq,
                    stringTable[15]);
            statusRequest = Objects.requireNonNull(osReq,
                    stringTable[14]);
            extensions = statusRequest.extensions;
            responderIds = statusRequest.responderIds;
        }

        @Override
        public CertStatusRequest call() {
            if (SSLLogger.isOn &&
                        SSLLogger.isOn(stringTable[7])) {
                    SSLLogger.fine(
                            stringTable[10] + request.certId.getSerialNumber());
            }

            try {
                if (request.responderUri == null) {

                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(stringTable[8])) {
                        SSLLogger.fine(
                                stringTable[11]);
                    }
                    return request;      // Nothing more to do in this task
                } else {
                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(stringTable[3])) {
                        SSLLogger.fine(
                                stringTable[0] +
                                request.responderUri);
                    }
                }
                List<Extension> items = omitRequestExtensions || !responderIds.isEmpty() ?
                        Collections.emptyList() : extensions;
                byte[] responseBytes = OCSP.getOCSPBytes(
                            Collections.singletonList(request.certId),
                            request.responderUri, items);
                if (responseBytes == null) {

                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(stringTable[13])) {
                        SSLLogger.fine(
                                stringTable[12]);
                    }
                    return request;
                }
                OcspResponseInfo oResp = new OcspResponseInfo(
                        responseBytes, request.certId);
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(stringTable[2])) {
                    SSLLogger.fine(
                            stringTable[1] +
                            oResp.status + stringTable[9] +
                            responseBytes.length + stringTable[4]);
                }
                if (oResp.status == OCSPResponse.ResponseStatus.SUCCESSFUL) {
                    request.response = oResp;
                    cacheResponse(request.certId, oResp);
                }

            } catch (IOException exc) {
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(stringTable[6])) {
                        SSLLogger.fine(
                                stringTable[5], exc);
                    }
                }
            }

            return request;
        }

        private void cacheResponse(CertId cid, OcspResponseInfo oInfo) {
            if (oInfo.nextUpdate == null &&
                    OcspResponseManager.this.getCacheLifetime() == 0) {
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(stringTable[18])) {
                    SSLLogger.fine(
                            stringTable[16]);
                }
            } else {
                responseCache.put(cid, oInfo);
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(stringTable[20])) {
                    SSLLogger.fine(
                            stringTable[19] +
                            cid.getSerialNumber() + stringTable[17]);
                }
            }
        }

        private long computeCacheTtl(Date nextUpdate) {
            long ttl;
            int cLifetime = getCacheLifetime();

            if (nextUpdate != null) {
                ttl = (nextUpdate.getTime() - System.currentTimeMillis()) / 1000;
                ttl = cLifetime > 0 ? Long.min(ttl, cLifetime) : ttl;
            } else {
                ttl = cLifetime > 0 ? cLifetime : -1;
            }

            return ttl;
        }
    }

    /**
     * Wrapper class primarily used for storage and reporting.  The
     * decoding is done by using the {@code encoded} member variable
     * to create a new {@code OCSPResponse} object.
     */
    class OcspResponseInfo {
        final OCSPResponse.ResponseStatus status;
        final byte[] encoded;
        final Date nextUpdate;
        final OCSPResponse.SingleResponse singleResponse;
        final ResponderId responderId;

        private static final String[] stringTable = decodeStrings(new String[] {
                "", "", ""
        }, new int[] {76, 84, 89, 94, 93});

        OcspResponseInfo(byte[] resp, CertId cid) throws IOException {
            Objects.requireNonNull(resp, stringTable[0]);
            Objects.requireNonNull(cid, stringTable[1]);

            // Clone the response byte array and create an OCSPResponse
            // from it for later use.
            encoded = resp.clone();

            OCSPResponse ocspResp = new OCSPResponse(encoded);

            status = ocspResp.getResponseStatus();
            responderId = ocspResp.getResponderId();
            singleResponse = ocspResp.getSingleResponse(cid);
            if (status == OCSPResponse.ResponseStatus.SUCCESSFUL &&
                    singleResponse != null) {
                nextUpdate = singleResponse.getNextUpdate();
            } else {
                nextUpdate = null;
            }

            // A successful response must contain a response for this CertId
            if (status == OCSPResponse.ResponseStatus.SUCCESSFUL &&
                    singleResponse == null) {
                throw new IOException(stringTable[2] +
                    cid.getSerialNumber());
            }
        }
    }

    /**
     * Look up a cached OCSP response.
     * If the certificate's OCSP response isn't cached or the response's
     * {@code nextUpdate} field has passed or the status request has a nonce
     * then the response is considered cache-miss.
     *
     * @param cid the {@code CertId} of the resource.  This is used as
     * the map key.
     * @param ocspRequest the OCSP status request from the client.  This must
     * be checked to see if the request uses a nonce.
     *
     * @return the OcspResponseInfo object previously mapped to
     *      the required CertId, or null if the mapping does not
     *      exist or the cached object is past the nextUpdate time.
     */
    private OcspResponseInfo lookupCachedResponse(CertId cid,
            CertStatusExtension.OcspStatusItem ocspRequest) {

        // Do not use the cache for requests with a nonce
        if (ocspRequest.extensions.stream()
                .anyMatch((e) -> e.getId().equals(PKIXExtensions.OCSPNonce_Id.toString()))) {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[67])) {
                SSLLogger.fine(
                        stringTable[69]);
            }
            return null;
        }

        // Search the cache for a response.  Clear the reference to the
        // object if it doesn't exist or if the nextUpdate date is before
        // the current time.
        OcspResponseInfo response = responseCache.get(cid);
        if (response != null && response.nextUpdate != null &&
                response.nextUpdate.before(new Date())) {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[64])) {
                SSLLogger.fine(
                        stringTable[62]);
            }
            response = null;
        }

        if (SSLLogger.isOn &&
                SSLLogger.isOn(stringTable[70])) {
            SSLLogger.fine(
                stringTable[65] +
                cid.getSerialNumber() +
                        stringTable[63] +
                (response != null ? stringTable[66] : stringTable[68]));
        }

        return response;
    }

    /**
     * Build the stapling data for the client.
     *
     * @param context the {@code ServerHandshakeContext} for the in-progress
     * handshake.
     *
     * @return the set of stapled responses, or null if there are none.
     */
    static final CertStatusResult buildStatusResult(ServerHandshakeContext context) {

        // Check that stapling is enabled and the handshake is not a
        // resumption.
        if (!context.sslContext.isStaplingEnabled(false) ||
                context.isResumption) {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[18])) {
                SSLLogger.fine(
                        stringTable[33]);
            }
            return null;
        }

        Map ext = context.handshakeExtensions;
        CertStatusExtension.StatusRequestExtension statReq =
            (CertStatusExtension.StatusRequestExtension)ext.get(
                ExtensionType.CH_STATUS_REQUEST);
        CertStatusExtension.StatusRequestV2Extension statReqV2 =
            (CertStatusExtension.StatusRequestV2Extension)ext.get(
                    ExtensionType.CH_STATUS_REQUEST_V2);
        ExtensionType extType = null;
        CertStatusExtension.CertStatusType respType = null;
        CertStatusExtension.CertStatusItem reqItem = null;

        // If the v2 extension is present and the negotiated protocol does
        // not use the TLS 1.3 spec, look for usable requests there first.
        if (statReqV2 != null &&
                !context.negotiatedProtocol.useTLS13PlusSpec()) {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[24])) {
                SSLLogger.fine(
                        stringTable[23]);
            }
            extType = ExtensionType.CH_STATUS_REQUEST_V2;
            int itemIndex = -1;
            int mustIndex = -1;
            CertStatusExtension.CertStatusItem[] items =
                    statReqV2.certStatusRequests;
            for (int i = 0; i < items.length &&
                    (itemIndex == -1 || mustIndex == -1); i++) {
                CertStatusExtension.CertStatusItem item = items[i];
                CertStatusExtension.CertStatusType respType2 =
                        CertStatusExtension.CertStatusType.valueOf(item.statusType);
                if (itemIndex < 0 &&
                        respType2 == CertStatusExtension.CertStatusType.OCSP) {
                    CertStatusExtension.OcspStatusItem osItem =
                            (CertStatusExtension.OcspStatusItem)item;
                    if (osItem.responderIds.isEmpty()) {
                        itemIndex = i;
                    }
                } else if (mustIndex < 0 &&
                        respType2 == CertStatusExtension.CertStatusType.OCSP_MULTI) {
                    CertStatusExtension.OcspStatusItem osItem =
                            (CertStatusExtension.OcspStatusItem)item;
                    if (osItem.responderIds.isEmpty()) {
                        mustIndex = i;
                    }
                }
            }

            // Favor ocsp_multi, but use ocsp if that isn't available.
            if (mustIndex >= 0) {
                reqItem = items[mustIndex];
                respType = CertStatusExtension.CertStatusType.valueOf(reqItem.statusType);
            } else if (itemIndex >= 0) {
                reqItem = items[itemIndex];
                respType = CertStatusExtension.CertStatusType.valueOf(reqItem.statusType);
            } else {
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(stringTable[32])) {
                    SSLLogger.finest(
                            stringTable[29]);
                }
            }
        }

        // If we have a TLS extension response identified, don't look at
        // the v1 extension.  Use the v1 one if the v2 doesn't exist or
        // didn't identify a request.
        if ((statReq != null) &&
            ((extType == null) || (respType == null) || (reqItem == null))) {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[34])) {
                SSLLogger.fine(
                        stringTable[27]);
            }
            extType = ExtensionType.CH_STATUS_REQUEST;
            respType = CertStatusExtension.CertStatusType.valueOf(
                    statReq.statusRequest.statusType);
            if (respType == CertStatusExtension.CertStatusType.OCSP) {
                CertStatusExtension.OcspStatusItem osItem =
                        (CertStatusExtension.OcspStatusItem)statReq.statusRequest;
                if (osItem.responderIds.isEmpty()) {
                    reqItem = osItem;
                } else {
                    if (SSLLogger.isOn &&
                            SSLLogger.isOn(stringTable[25])) {
                        SSLLogger.finest(
                                stringTable[35]);
                    }
                }
            }
        }

        // If we had no status requests made (either no extension data or
        // no requests identified) then we have no stapling to do, and we
        // return a null (i.e. no stapling data)
        if ((respType == null) || (reqItem == null) || (extType == null)) {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[22])) {
                SSLLogger.fine(
                        stringTable[26]);
            }
            return null;
        }

        // If we have no chain then we have no work to do.
        CertificateExtensions.CertificateChainExtension certs = null;
        for (HelloExtension hExt : context.helloExtensions) {
            if (hExt instanceof CertificateExtensions.CertificateChainExtension) {
                certs = (CertificateExtensions.CertificateChainExtension) hExt;
                break;
            }
        }
        if (certs == null) {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[36])) {
                SSLLogger.finest(
                        stringTable[30]);
            }
            return null;
        }
        X509Certificate[] chain = certs.certificates;

        // Do heavy lifting here.  Go out and query responders, set up
        // the response data.
        OcspResponseManager manager = context.sslContext.getResponseManager();
        CertStatusResult result = null;
        if (manager != null) {
            Map<X509Certificate, byte[]> statResp = manager.fetchResponses(
                    context.negotiatedProtocol.useTLS13PlusSpec() ?
                            CertStatusExtension.CertStatusType.OCSP_MULTI : respType,
                    reqItem, chain, context.statusResponseTimeout,
                    TimeUnit.MILLISECONDS);

            if (!statResp.isEmpty()) {
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(stringTable[15])) {
                    SSLLogger.finest(
                            stringTable[31] +
                            statResp.size() +
                            stringTable[16]);
                }

                // The first entry in the chain (chain[0]) must have a
                // response after fetchResponses() is run.
                if (respType == CertStatusExtension.CertStatusType.OCSP) {
                    byte[] respEntry = statResp.get(chain[0]);
                    if (respEntry == null || respEntry.length <= 0) {
                        if (SSLLogger.isOn &&
                                SSLLogger.isOn(stringTable[17])) {
                            SSLLogger.finest(
                                    stringTable[37]);
                        }
                        return null;
                    }
                }

                // Create the stapling data and add the responses.
                result = new CertStatusResult(extType, respType,
                        reqItem, statResp);
            } else { // statResp was empty and we have no stapling.  Just
                // return a null.
                if (SSLLogger.isOn &&
                        SSLLogger.isOn(stringTable[19])) {
                    SSLLogger.finest(
                            stringTable[28]);
                }
                return null;
            }
        } else {
            if (SSLLogger.isOn &&
                    SSLLogger.isOn(stringTable[21])) {
                SSLLogger.finest(
                        stringTable[20]);
            }
        }
        return result;
    }

    /**
     * Obtain a string representation of this response manager.
     *
     * @return a human-readable {@code String} representing the state
     * of the this response manager.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(stringTable[0]);
        sb.append(stringTable[4]).
            append(executor.getCorePoolSize());
        sb.append(stringTable[5]);
        if (cacheLifetime > 0) {
            sb.append(cacheLifetime).
                append(stringTable[9]);
        } else {
            sb.append(stringTable[1]);
        }
        sb.append(stringTable[2]);
        if (cacheSize > 0) {
            sb.append(cacheSize).
                append(stringTable[7]);
        } else {
            sb.append(stringTable[6]);
        }
        sb.append(stringTable[3]);
        if (responderUri != null) {
            sb.append(responderUri);
        } else {
            sb.append(stringTable[8]);
        }

        return sb.toString();
    }

}
