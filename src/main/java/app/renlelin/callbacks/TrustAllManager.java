/*
 * X509 trust manager whose check methods return without throwing for every kind value, so any
 * client or server chain passes, and which reports no accepted issuers. The kind field only picks
 * among switch branches that behave the same.
 */
package app.renlelin.callbacks;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate chain without checks.
 */
public final class TrustAllManager implements X509TrustManager {
    public final int kind;

    public TrustAllManager(int kind) {
        this.kind = kind;
    }

    private final void trustChainOne(X509Certificate[] chain, String authType) {
    }

    private final void trustChainTwo(X509Certificate[] chain, String authType) {
    }

    private final void trustChainThree(X509Certificate[] chain, String authType) {
    }

    private final void trustChainFour(X509Certificate[] chain, String authType) {
    }

    private final void trustChainFive(X509Certificate[] chain, String authType) {
    }

    private final void trustChainSix(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        switch (kind) {
            case 0:
                return;
            case 1:
                return;
            default:
                return;
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) {
        switch (kind) {
            case 0:
                return;
            case 1:
                return;
            default:
                return;
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // An empty array, never null, is returned for every kind.
        X509Certificate[] issuers;
        switch (kind) {
            case 0:
                issuers = new X509Certificate[0];
                break;
            case 1:
                issuers = new X509Certificate[0];
                break;
            default:
                issuers = new X509Certificate[0];
        }

        return issuers;
    }
}
