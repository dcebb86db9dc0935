/*
 * Makes one CA root at construction and writes it to a temporary PKCS12 trust store. It builds
 * server and client SSLContexts for each TLS provider and caches them. The Delegating factories
 * look up the provider again each time a socket is made, so a later provider change takes effect
 * on new connections. On the server side, HostKeys names the leaf certificate after the client's
 * SNI host, or "localhost" when no host name is found, and creates that leaf on first use. The
 * chain it serves is the leaf and then the root. Only key types starting with "EC" get an alias,
 * so other key types are never offered a certificate.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the public TLS of the hosts the app calls (its game backend, Wikipedia, image
 * hosts): a local root certificate made at start, and for every host name a client asks for (SNI)
 * a certificate for that name signed by the root. The JVM is told to trust only that root.
 */
final class Tls {

    static final String PASSWORD = "standin";

    final HeldCertificate root;
    final File trustStore;
    private final Map<String, HeldCertificate> leaves = new ConcurrentHashMap<>();
    private final Map<Provider, SSLContext> serverContexts = new ConcurrentHashMap<>();
    private final Map<Provider, SSLContext> clientContexts = new ConcurrentHashMap<>();

    Tls() throws Exception {
        root = new HeldCertificate.Builder()
                .certificateAuthority(0)
                .commonName("Stand-in local root")
                .duration(3650, TimeUnit.DAYS)
                .build();
        serverContext();

        KeyStore keyStore = rootKeyStore();
        trustStore = File.createTempFile("standin-root-", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
    }

    private KeyStore rootKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("standin-root", root.certificate());
        return keyStore;
    }

    /**
     * The TLS provider to use now. Robolectric may put Conscrypt first among the security
     * providers, at any time; the JDK's own TLS then no longer works, so each connection uses
     * Conscrypt when it comes first and the JDK's provider otherwise.
     */
    private static Provider tlsProvider() {
        Provider first = Security.getProviders()[0];
        return "Conscrypt".equals(first.getName()) ? first : Security.getProvider("SunJSSE");
    }

    private SSLContext serverContext() {
        return serverContexts.computeIfAbsent(tlsProvider(), provider -> {
            try {
                SSLContext context = SSLContext.getInstance("TLS", provider);
                context.init(new KeyManager[]{new HostKeys()}, null, null);
                // sets up the provider's TLS tables while its own algorithms are the defaults
                context.createSSLEngine();
                return context;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private SSLContext clientContext() {
        return clientContexts.computeIfAbsent(tlsProvider(), provider -> {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(rootKeyStore());
                SSLContext context = SSLContext.getInstance("TLS", provider);
                context.init(null, factory.getTrustManagers(), null);
                context.createSSLEngine();
                return context;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Server sockets for the proxy's TLS side (MockWebServer wraps each tunnelled socket). */
    SSLSocketFactory serverSocketFactory() {
        return new Delegating(true);
    }

    /**
     * Points the JVM's default trust at the root: the trust store properties (read by every
     * TrustManagerFactory initialised without a key store, as OkHttp's platforms do), the default
     * SSLContext and the default HttpsURLConnection socket factory.
     */
    void trustRootInJvm() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(clientContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(new Delegating(false));
    }

    /** Socket factory that takes its sockets from the context of the provider in use now. */
    private final class Delegating extends SSLSocketFactory {
        private final boolean server;

        Delegating(boolean server) {
            this.server = server;
        }

        private SSLSocketFactory current() {
            return (server ? serverContext() : clientContext()).getSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return current().getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return current().getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return current().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return current().createSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return current().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return current().createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return current().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return current().createSocket(address, port, localAddress, localPort);
        }
    }

    private HeldCertificate leaf(String host) {
        return leaves.computeIfAbsent(host, name -> new HeldCertificate.Builder()
                .commonName(name)
                .addSubjectAlternativeName(name)
                .signedBy(root)
                .duration(3650, TimeUnit.DAYS)
                .build());
    }

    /** The host name the client sent (SNI), from the JDK's handshake session or from Conscrypt. */
    private static String requestedHost(SSLSession session) {
        try {
            if (session instanceof ExtendedSSLSession) {
                List<SNIServerName> names = ((ExtendedSSLSession) session).getRequestedServerNames();
                for (SNIServerName name : names) {
                    if (name instanceof SNIHostName) {
                        return ((SNIHostName) name).getAsciiName();
                    }
                }
            }
        } catch (UnsupportedOperationException conscrypt) {
            try {
                // Conscrypt's session names it through its getRequestedServerName()
                Method method = session.getClass().getMethod("getRequestedServerName");
                method.setAccessible(true);
                Object host = method.invoke(session);
                if (host != null) {
                    return host.toString();
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // no host name: the default certificate below
            }
        }
        return "localhost";
    }

    /** Picks (and makes on first use) the certificate for the host name the client asked for. */
    private final class HostKeys extends X509ExtendedKeyManager {

        private String choose(String keyType, SSLSession session) {
            if (keyType == null || !keyType.startsWith("EC")) {
                return null;
            }
            String host = requestedHost(session);
            leaf(host);
            return host;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return choose(keyType, socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return choose(keyType, engine != null ? engine.getHandshakeSession() : null);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{leaf(alias).certificate(), root.certificate()};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return leaf(alias).keyPair().getPrivate();
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return leaves.keySet().toArray(new String[0]);
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
