// Stand-in for the web server at messenger.example: an HTTPS server on this machine's port 443
// serving the app page at /app/. The hosts file stubs/hosts maps messenger.example to 127.0.0.1, and
// the certificate made here for that name is put in the trust store of the JVM's HTTPS clients.
package com.zenvinor.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * PAGE's script keeps the port from the 'vizo-bridge/1' message, and vizo.call posts {id, m, a} as
 * JSON and settles when a reply carrying the same id comes back. start() binds the port first,
 * signs a certificate for the host with a fresh P-256 key, valid from one day back to a year
 * ahead, and serves PAGE. It then makes a store holding only that certificate the basis of the
 * default HttpsURLConnection socket factory, so those connections accept no other server.
 */
public final class WebServer {
    static final String PAGE = "<!doctype html>\n<html><head><meta charset=\"utf-8\">"
            + "<title>ZenviNor</title></head>\n<body>\n<h1>ZenviNor</h1>\n"
            + "<p>Stand-in page of the web messenger, served on this machine.</p>\n<script>\n"
            + "// Takes the app's bridge port from the handshake and offers vizo.call(m, args).\n"
            + "var vizo = { id: 0, waiting: {} };\n"
            + "window.addEventListener('message', function (e) {\n"
            + "  if (e.data !== 'vizo-bridge/1' || !e.ports.length) return;\n"
            + "  vizo.port = e.ports[0];\n"
            + "  vizo.port.onmessage = function (r) {\n"
            + "    var reply = JSON.parse(r.data), done = vizo.waiting[reply.id];\n"
            + "    delete vizo.waiting[reply.id];\n"
            + "    if (done) done(reply);\n"
            + "  };\n"
            + "});\n"
            + "vizo.call = function (m, a) {\n"
            + "  return new Promise(function (done) {\n"
            + "    var id = ++vizo.id;\n"
            + "    vizo.waiting[id] = done;\n"
            + "    vizo.port.postMessage(JSON.stringify({ id: id, m: m, a: a || [] }));\n"
            + "  });\n"
            + "};\n</script>\n</body></html>\n";

    /** Starts the server once per JVM; a later call finds port 443 taken and leaves it running. */
    public static void start() throws Exception {
        HttpsServer server;
        try {
            server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("messenger.example"), 443), 16);
        } catch (BindException running) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=messenger.example");
        Date now = new Date();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                        new Date(now.getTime() - 86_400_000L),
                        new Date(now.getTime() + 365L * 86_400_000L), name, keys.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                                new GeneralName(GeneralName.dNSName, "messenger.example")))
                        .build(new JcaContentSignerBuilder("SHA256withECDSA")
                                .build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/app", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("messenger.example", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }
}
